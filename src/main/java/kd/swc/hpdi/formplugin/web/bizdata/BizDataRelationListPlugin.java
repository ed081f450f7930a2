/*
 * Fills a read-only list with pairs of business data entries and the related business data they
 * are linked to. The link records are chosen either by a code list or by a bill number, both taken
 * from the "condition" custom parameter. On new data, all columns are first hidden and then
 * re-shown according to the bill's rule version. The link records then drive the fill: codes are
 * mapped from source to related, bill entries and related data are queried separately, and each
 * link record becomes one grid row when both sides are found. The grid is written in one batch
 * inside a model init block and then pushed to the view.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSecurityServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;

/**
 * 业务数据关联关系列表插件
 */
public class BizDataRelationListPlugin extends AbstractListPlugin {
    
    /**
     * Key inside the "condition" parameter; any non-empty value switches the load from the passed
     * code list to every link record of the bill number.
     */
    private static final String IS_QUERY_ALL = "is_query_all";
    /**
     * 排除的数据状态
     */
    private static final String[] EXCLUDE_BIZ_DATA_STATUS_ARR= new String[]{"5", "6"};

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        // The security flag check runs on the open arguments before the base class handles the
        // open.
        SWCSecurityServiceHelper.checkSwcSecurityFlag(args);
        super.preOpenForm(args);
    }
    
    public void afterCreateNewData(EventObject evt) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Everything this method reads comes from the "condition" custom parameter map:
        // is_query_all, billno and bizDataCodeList.
        Map<String,Object> customParam = (Map)formShowParameter.getCustomParam("condition");
        String isQueryAll = (String) customParam.get(IS_QUERY_ALL);
        String billNo = (String)customParam.get("billno");
        // 按规则展示列表数据
        this.showColsByBizDataRule(billNo);
        List<String> bizDataCodeList = (List)customParam.get("bizDataCodeList");
        // Code list mode needs a bill number, a non-empty code list and no is_query_all; bill mode
        // needs is_query_all and a bill number; in any other case no link records are loaded and
        // the grid stays empty, though the tip label is still set.
        if(!StringUtils.isEmpty(billNo)
            && !CollectionUtils.isEmpty(bizDataCodeList)
            && StringUtils.isEmpty(isQueryAll)) {
            // Only link records whose source code is in the passed list are read, with the four
            // fields that later supply the code mapping, conflict flag and obtain time.
            DynamicObject[] bizDataRelations = HPDIDataServiceHelper.HPDI_BIZDATARELATION_HELPER.query("relationbizdatacode,bizdatacode,isconfilct,dataobtaintime", new QFilter[] {new QFilter("bizdatacode", "in", bizDataCodeList)});
            this.initEntryEntityTableByBizDataRelations(bizDataRelations, billNo);
        } else if(!StringUtils.isEmpty(isQueryAll) && !StringUtils.isEmpty(billNo)){
            DynamicObject[] bizDataRelations = HPDIDataServiceHelper.HPDI_BIZDATARELATION_HELPER.query("relationbizdatacode,bizdatacode,isconfilct,dataobtaintime", new QFilter[] {new QFilter("billno", "=", billNo)});
            this.initEntryEntityTableByBizDataRelations(bizDataRelations, billNo);
        }
        
        Label tip = this.getControl("labelap");
        // The localized tip tells the user that related data is found through the same employee
        // assignment, or employee plus custom dimension, and the same business item, and that the
        // final update links the data matching the same salary file when it is pushed to payroll.
        tip.setText(ResManager.loadKDString("当前通过相同的“人员任职”或“人员&自定义维度”以及相同的业务项目，获取关联数据查看。最终将以推送算薪时匹配同一薪资档案的数据进行关联更新。", "BizDataRelationListPlugin_0", "swc-hpdi-formplugin", new Object[0]));
    }
    
    /**
     * 按规则展示列表数据
     * @param billNo
     */
    public void showColsByBizDataRule(String billNo) {
 
        // 隐藏所有字段
        this.getView().setVisible(Boolean.FALSE, "personnumber,personname,adminorgname,jobname,isprimary,postypename,startdate,enddate,companyname,positionname,dataapprovestatus,approvedesc,bizdatastatus,errormsg,submiterror,datacode,apositiontype,enttranssalarystatus".split(","));
        
        // 查找bizDataBill的bizDataRuleVersion
        DynamicObject billObj = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.queryOne("bizdataruleversion",
            new QFilter[] {new QFilter("billno", "=", billNo)});
        // Both ids stay 0 when the bill is missing, its rule version is blank, or the value has no
        // dash.
        Long ruleId = 0L;
        Long versionId = 0L;
        if(!SWCObjectUtils.isEmpty(billObj)) {
            String bizDataRuleVersion = billObj.getString("bizdataruleversion");
            if(!StringUtils.isEmpty(bizDataRuleVersion)) {
                // The stored value has the form "ruleId-versionId", so "120-3" gives ruleId 120
                // and versionId 3; a part that is not a number makes Long.valueOf throw
                // NumberFormatException.
                String[] ruleVersionArr = bizDataRuleVersion.split("-");
                if(ruleVersionArr != null && ruleVersionArr.length > 1) {
                    ruleId = Long.valueOf(ruleVersionArr[0]);
                    versionId = Long.valueOf(ruleVersionArr[1]);
                }
            }
        }       
        // 根据ruleId,versionId查询当前业务规则
        DynamicObject bizDataRuleDy= BizDataHelper.getBizDataRuleByVersion(ruleId, versionId);
        // With no rule found, every column hidden above stays hidden.
        if (bizDataRuleDy != null) {
            DynamicObjectCollection bizDataRuleConfEntry = bizDataRuleDy.getDynamicObjectCollection("entryentity");
            StringJoiner visibleFiledStringJoiner = new StringJoiner(",");
            for (DynamicObject bizDataRuleConfDy : bizDataRuleConfEntry) {
                // 获取规则的配置
                String bizDataRuleNumber = bizDataRuleConfDy.getString("bizobjruleconf.number");
                // Each rule entry's conf number maps to a comma-separated list of column keys;
                // entries with no mapping or a blank one add no columns.
                String showFiled = (String) BizDataHelper.getRuleConfMap().get(bizDataRuleNumber);
                if(kd.bos.util.StringUtils.isBlank(showFiled)) {
                    continue;
                }else {
                    visibleFiledStringJoiner.add(showFiled);
                }
            }
            // 展示规则配置的列
            String visibleFiledStr = visibleFiledStringJoiner.toString();
            // Joining and splitting again flattens the per-rule lists, so
            // "personnumber,personname" and "startdate,enddate" become four keys that are all made
            // visible.
            String[] visibleFiledArr = visibleFiledStr.split(",");
            this.getView().setVisible(Boolean.TRUE, visibleFiledArr);
        }
    }
    
    /**
     * 根据关联关系填充关联数据明细
     * @param bizDataRelations
     * @param billNo
     */
    public void initEntryEntityTableByBizDataRelations(DynamicObject[] bizDataRelations, String billNo) {
        // 获取经过关联后的code
        Map<String, String> relationCodeMap = this.getRelationCodeMap(bizDataRelations);
        
        // Only the bill id is needed, because bill entries are linked to the bill by bizdatabillid
        // rather than by bill number.
        DynamicObject bizDataBill = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.queryOne("id",
            new QFilter[] {new QFilter("billno", "=", billNo)});
        // With no matching bill nothing is queried or added, so the grid keeps no rows.
        if (SWCObjectUtils.isEmpty(bizDataBill)) {
            return;
        }
        // Bill entries are limited to this bill and to the source codes (map keys), while the
        // related business data query below uses the related codes (map values) and drops the
        // excluded statuses.
        QFilter qFilter = new QFilter("bizdatabillid", "=", bizDataBill.getPkValue());
        QFilter qFilterBizCode = new QFilter("bizdatacode", "in", relationCodeMap.keySet());
        // 查询明细信息
        DynamicObject[] bizDataBillEnts = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.query(
            "bizdatacode, currency, remark, entryentity.value, entryentity.effectivedate, entryentity.expirydate",
            new QFilter[] {qFilter, qFilterBizCode});
        
        // 根据业务数据中的code查询业务数据信息
        DynamicObject[] relationBizDataDetails = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query("bizdatacode,empposorgrel,bizdate,payrollgrp,salaryfile,bizitem,value,currency,description,effectivedate,expirydate", new QFilter[] {new QFilter("bizdatacode", "in", relationCodeMap.values()), new QFilter("bizdatastatus", "not in", EXCLUDE_BIZ_DATA_STATUS_ARR)});

        // 然后以关联关系为索引循环遍历填充关联数据和明细
        this.initEntryEntityTable(relationBizDataDetails, bizDataBillEnts, bizDataRelations);
    }
    
    /**
     * 初始化关联关系obtain的时间缓存 bizdatacode:dataobtaintime
     * @param bizDataRelations
     * @return
     */
    public Map<String, Date> initDataObtainTimeMap(DynamicObject[] bizDataRelations) {
        // Keyed by source code; if two link records share a code, the later one's obtain time
        // wins.
        Map<String,Date> result = new HashMap<>(16);
        for (DynamicObject bizDataRelation : bizDataRelations) {
            result.put(bizDataRelation.getString("bizdatacode"),
                bizDataRelation.getDate("dataobtaintime"));
        }
        return result;
    }
    
    /**
     * 初始化关联关系是否冲突的缓存 bizdatacode:isconfilct
     * @param bizDataRelations
     * @return
     */
    public Map<String, String> initIsConfictMap(DynamicObject[] bizDataRelations) {
        // Same keying as the obtain time map, so a duplicate source code keeps the last conflict
        // flag.
        Map<String,String> result = new HashMap<>(16);
        for (DynamicObject bizDataRelation : bizDataRelations) {
            result.put(bizDataRelation.getString("bizdatacode"),
                bizDataRelation.getString("isconfilct"));
        }
        return result;
    }
    
    /**
     * 初始化数据来源与关联数据缓存
     * @param relationBizDataDetails
     * @param bizDataDetails
     * @return Map<String,DynamicObject>
     */
    public Map<String,DynamicObject> initRelationMap(DynamicObject[] relationBizDataDetails, DynamicObjectCollection bizDataDetails, Map<String, String> relationCodeMap) {
        // For each related record it scans the details for the first one whose source code maps,
        // through relationCodeMap, to that record's code, and stores that detail under the related
        // code; a related record with no match gets no entry.
        Map<String,DynamicObject> result = new HashMap<>();
        for(DynamicObject relationBizDataDetail : relationBizDataDetails) {
            for(DynamicObject bizDataDetail : bizDataDetails) {
                String relationCode = relationBizDataDetail.getString("bizdatacode");
                if (!relationBizDataDetail.getString("bizdatacode")
                    .equals(relationCodeMap.get(bizDataDetail.getString("bizdatacode")))) {
                    continue;
                }
                result.put(relationCode, bizDataDetail);
                break;
            }
        }
        return result;
    }
    
    /**
     * 填充明细的改变记录
     * @param relationBizDataDetails
     * @param bizDataBillEnts
     * @param bizDataRelations
     */
    public void initEntryEntityTable(DynamicObject[] relationBizDataDetails, DynamicObject[] bizDataBillEnts,
        DynamicObject[] bizDataRelations) {
        IDataModel dataModel = this.getModel();
        // The batch row API used below exists only on AbstractFormDataModel, so any other model
        // leaves the grid untouched.
        if (!(dataModel instanceof AbstractFormDataModel)) {
            //如果不是表单模型直接返回
            return;
        }
        // Both lookups are keyed by bizdatacode and keep the first record when a code repeats.
        Map<String, DynamicObject> bizDataMap = Arrays.stream(bizDataBillEnts).collect(
            Collectors.toMap(dy -> dy.getString("bizdatacode"), dy -> dy, (dy1, dy2) -> dy1));
        Map<String, DynamicObject> relBizMap = Arrays.stream(relationBizDataDetails).collect(
            Collectors.toMap(dy -> dy.getString("bizdatacode"), dy -> dy, (dy1, dy2) -> dy1));
        AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
        // beginInit and endInit must stay paired around the batch insert below.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
         
        // indexRow counts only rows actually written, so skipped link records leave no gaps; with
        // three links where the second has no bill entry, rows 0 and 1 are filled.
        int indexRow = 0;
        // The link records set the row order and count, so one source code linked to two related
        // codes can give two rows.
        for (int index = 0; index < bizDataRelations.length; index++) {
            DynamicObject relObj = bizDataRelations[index];
            DynamicObject bizDataObj = bizDataMap.get(relObj.getString("bizdatacode"));
            DynamicObject relBizData = relBizMap.get(relObj.getString("relationbizdatacode"));
            // A row needs both the bill entry for the source code and the related record; the
            // related record may be absent because its status was excluded.
            if (SWCObjectUtils.isEmpty(bizDataObj) || SWCObjectUtils.isEmpty(relBizData)){
                continue;
            }
            // Base data columns get the referenced object's id rather than the object.
            vs.set("empposorgrel", relBizData.getLong("empposorgrel.id"), indexRow);
            vs.set("bizdate", relBizData.getDate("bizdate"), indexRow);
            
            vs.set("payrollgrp", relBizData.getLong("payrollgrp.id"), indexRow);
            vs.set("salaryfile", relBizData.getLong("salaryfile.id"), indexRow);
            vs.set("bizitem", relBizData.getLong("bizitem.id"), indexRow);
            
            DynamicObjectCollection dtlCollection = (DynamicObjectCollection)bizDataObj.getDynamicObjectCollection("entryentity");
            if (!CollectionUtils.isEmpty(dtlCollection)) {
                // Only the first line of the bill entry's detail collection is shown; with no
                // lines the date, value and afterupdatedate cells stay unset.
                DynamicObject bizDataObjDtl = (DynamicObject) dtlCollection.get(0);
                vs.set("effectivedate", bizDataObjDtl.getDate("effectivedate"), indexRow);
                vs.set("expirydate", bizDataObjDtl.getDate("expirydate"), indexRow);
                vs.set("value", bizDataObjDtl.getString("value"), indexRow);
                Date effectiveDate = bizDataObjDtl.getDate("effectivedate");
                if(effectiveDate != null) {
                    // afterupdatedate is the day before the entry's effective date.
                    vs.set("afterupdatedate", SWCDateTimeUtils.addDay(effectiveDate, -1L), indexRow);
                }
            }
            vs.set("currency", bizDataObj.getLong("currency.id"), indexRow);
            vs.set("description", bizDataObj.getString("remark"), indexRow);
            vs.set("bizdatacode", bizDataObj.getString("bizdatacode"), indexRow);
            
            // The relation columns mirror the source columns but come from the related business
            // data record.
            vs.set("relationeffectivedate", relBizData.getDate("effectivedate"), indexRow);
            vs.set("relationexpirydate", relBizData.getDate("expirydate"), indexRow);
            vs.set("relationcurrency", relBizData.getLong("currency.id"), indexRow);
            vs.set("relationvalue", relBizData.getString("value"), indexRow);
            vs.set("relationdescription", relBizData.getString("description"), indexRow);
            vs.set("relationbizdatacode", relBizData.getString("bizdatacode"), indexRow);
            // 是否冲突
            vs.set("isconfilct", relObj.getString("isconfilct"), indexRow);
            // The conflict flag and obtain time are copied from the link record itself, not from
            // either business data record.
            vs.set("dataobtaintime", relObj.getDate("dataobtaintime"), indexRow);
            indexRow++;
        }
        // All collected rows are created in one batch, then init is closed and the grid view is
        // refreshed so the client shows them.
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        this.getView().updateView("entryentity");
    }
    
    
    
    
    /**
     * 初始化bizdatacode与关联业务数据的缓存
     * @param bizDataRelations
     * @return code,relationcode
     */
    public Map<String,String> getRelationCodeMap(DynamicObject[] bizDataRelations) {
        // 建立关联编码与来源编码缓存
        Map<String,String> result = new HashMap<>(16);
        
        // A source code that appears in several link records keeps only its last related code
        // here, so the related data of the earlier links is not queried and their rows are skipped
        // later.
        for (int index = 0; index < bizDataRelations.length; index++) {
            String relationCode = bizDataRelations[index].getString("relationbizdatacode");
            String code = bizDataRelations[index].getString("bizdatacode");
            result.put(code, relationCode);
        }
        return result;
    }
    
    /**
     * 提取关联相关的业务数据编码
     * @param bizDataRelations
     * @return relationcode
     */
    public String[] getRelationBizDatas(DynamicObject[] bizDataRelations) {
        // The result keeps the link records' order and length, one related code per link,
        // duplicates included.
        String[] result = new String[bizDataRelations.length];
        
        for (int index = 0; index < bizDataRelations.length; index++) {
            String code = bizDataRelations[index].getString("relationbizdatacode");
            result[index] = code;
        }
        return result;
    }

}
