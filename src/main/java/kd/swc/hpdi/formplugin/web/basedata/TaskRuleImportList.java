/*
 * Prepares imported task rule orchestration bills in two separate hooks that share no state.
 * beforeValidate runs on the raw import JSON and writes a display name into each entry's
 * collaruletype field. It finds that name by looking up the entry's business type number among all
 * business types, passing the id to TaskRuleHelper, and reading the label from the entry entity's
 * combo metadata. beforeCallOperation runs later on the built DynamicObjects. For each bill it
 * copies business app data from the referenced collaboration rules and numbers the entries in
 * order. It also resolves one shared manual verify number for each business app.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.swc.hpdi.business.basedata.TaskRuleHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 描述: 协作任务编排导入插件
 */
public class TaskRuleImportList extends SWCDataBaseList implements HRImportPlugin {

    private static final Log log = LogFactory.getLog(TaskRuleImportList.class);

    /**
     * Works bill by bill in two passes over the entry rows. The first pass must finish before the
     * second, because the second pass needs the per-app verify numbers that the first pass gathers
     * from every row. The first pass also reads collaruletype before the second pass recomputes it
     * from the business type.
     */
    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        log.info("TaskRuleImportList.beforeCallOperation...begin...");
        HRImportPlugin.super.beforeCallOperation(args);
        DynamicObject[] dynamicObjects = args.getDynamicObjects();
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        //设置执行顺序，构造业务应用编码和名称
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(entryEntity)) {
                continue;
            }
            //批量查询所有规则
            String props = "id,name,number,entryentity,entryentity.payrollact,entryentity.payrollact.name,"
                + "payrollactgtpl.bizapp.number,payrollactgtpl.bizapp.name,createorg.name";
            // Fetched once per bill rather than once per entry; the result is keyed first by rule
            // type and then by rule id.
            Map<String, Map<Long, DynamicObject>> collaRuleDyMap = TaskRuleHelper.queryCollaRuleInfo(entryEntity, props);
            // Created once per bill, so every manual-verify entry in this bill that has no number
            // and no shared app number gets the same timestamp-based value.
            String verNumber = "HDD-" + SWCDateTimeUtils.format(new Date(), "yyyyMMddHHmmssSSSS");
            Map<String, String> appVerRlsMap = new HashMap<>(16);
            for (DynamicObject entry : entryEntity) {
                //编排类型
                String type = entry.getString("collaruletype");
                Map<Long, DynamicObject> collaRuleMap = collaRuleDyMap.get(type);
                //协作规则
                long collaRuleId = entry.getLong("collarule.id");
                DynamicObject collaRuleDyDb = collaRuleMap.get(collaRuleId);
                //赋值业务应用的编号和名称
                entry.set("bizappnumber", collaRuleDyDb.getString("payrollactgtpl.bizapp.number"));
                entry.set("bizappname", collaRuleDyDb.getString("payrollactgtpl.bizapp.name"));
                Boolean isManualVerify = entry.getBoolean("ismanualverify");
                String verifyNumber = entry.getString("verifynumber");
                String bizAppNumber = entry.getString("bizappnumber");
                // putIfAbsent keeps the first number found in entry order. Example: rows for app A
                // carrying V1 and then V2 map A to V1.
                if (isManualVerify && SWCStringUtils.isNotEmpty(verifyNumber)) {
                    appVerRlsMap.putIfAbsent(bizAppNumber, verifyNumber);
                }
            }
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entryDyObj = entryEntity.get(i);
                // executeseq is 1-based and follows the current entry order, so the first row gets
                // 1.
                entryDyObj.set("executeseq", i + 1);
                long bizTypeId = entryDyObj.getLong("biztype.id");
                String baseDataType = TaskRuleHelper.getCollaRuleType(bizTypeId);
                // Replaces the collaruletype value the first pass used with the type computed from
                // this row's business type.
                entryDyObj.set("collaruletype", baseDataType);
                Boolean isManualVerify = entryDyObj.getBoolean("ismanualverify");
                String verifyNumber = entryDyObj.getString("verifynumber");
                String bizAppNumber = entryDyObj.getString("bizappnumber");
                //非人工核实时需要肯定要清空切片版本号。
                if (!isManualVerify && SWCStringUtils.isNotEmpty(verifyNumber)) {
                    // A non-manual entry keeps no verify number, so an existing one is overwritten
                    // with a single space.
                    entryDyObj.set("verifynumber", " ");
                }
                //人工核实时校验切片版本号
                String verNumberExcel = appVerRlsMap.get(bizAppNumber);
                // An app-wide number wins over the row's own. In the example above, the row
                // holding V2 is rewritten to V1, and verifyNumber is updated so the next check
                // sees a value.
                if (isManualVerify && SWCStringUtils.isNotEmpty(verNumberExcel)) {
                    entryDyObj.set("verifynumber", verNumberExcel);
                    verifyNumber = verNumberExcel;
                }
                //人工核实切片版本号。大家共用一个,每次导入都重写号。如果当前应用已经配置过，就会自动覆盖成已有的。
                if (isManualVerify && SWCStringUtils.isEmpty(verifyNumber)) {
                    entryDyObj.set("verifynumber", verNumber);
                }
            }
        }
        log.info("TaskRuleImportList.beforeCallOperation...end...");
    }

    /**
     * Both lookup maps are built once before the loop. Bills, entity objects or entries with an
     * unexpected shape are skipped rather than rejected.
     */
    @Override
    public void beforeValidate(BeforeValidateEventArgs args) {
        log.info("TaskRuleImportList.beforeValidate...begin...");
        HRImportPlugin.super.beforeValidate(args);
        List<ImportBillData> billDatas = args.getBillDatas();
        if (billDatas == null) {
            return;
        }
        String mainEntityId = getEntityId(billDatas);
        //获取编排类型
        Map<String, String> comboKeyValue = getCollaRuleTypeCombo(mainEntityId);
        //批量查询所有业务类型的bizTypeId
        Map<String, Long> bizTypeIdMap = queryAllBizTypeNumberAndId();
        for (ImportBillData billData : billDatas) {
            if (billData == null || billData.getData() == null) {
                continue;
            }
            JSONObject data = billData.getData();
            // The instanceof test also rejects a missing key, because null is never an instance.
            if (!(data.get(mainEntityId) instanceof JSONObject)) {
                continue;
            }
            JSONObject jsonObject = (JSONObject) data.get(mainEntityId);
            if (jsonObject == null) {
                continue;
            }
            JSONArray jsonArray = jsonObject.getJSONArray("entryentity");
            if (jsonArray == null) {
                continue;
            }
            for (Object obj : jsonArray) {
                if (!(obj instanceof JSONObject)) {
                    continue;
                }
                JSONObject entryJson = (JSONObject) obj;
                JSONObject bizType = entryJson.getJSONObject("biztype");
                if (bizType != null) {
                    String number = bizType.getString("number");
                    Long bizTypeId = bizTypeIdMap.get(number);
                    // An unknown or blank business type number is not rejected: the id 0 is passed
                    // on to TaskRuleHelper instead.
                    if (bizTypeId == null) {
                        bizTypeId = 0L;
                    }
                    //获取动态计算的编排类型
                    String baseDataType = TaskRuleHelper.getCollaRuleType(bizTypeId);
                    String baseDataTypeName = comboKeyValue.get(baseDataType);
                    // When the computed type has no label, for example because combo loading
                    // failed, the label of hpdi_collarulesal is used. That label can itself be
                    // null if the combo map is empty.
                    if (StringUtils.isEmpty(baseDataTypeName)) {
                        baseDataTypeName = comboKeyValue.get("hpdi_collarulesal");
                    }
                    entryJson.put("collaruletype", baseDataTypeName);
                } else {
                    //业务类型为空时使用默认编排类型
                    entryJson.put("collaruletype", comboKeyValue.get("hpdi_collarulesal"));
                }
            }
        }
        log.info("TaskRuleImportList.beforeValidate...end...");
    }

    /**
     * The first bill that is non-null and has data decides the entity id. A null list, a list with
     * no usable bill, or a blank id all fall back to hpdi_taskrule.
     */
    private String getEntityId(List<ImportBillData> billDatas) {
        if (billDatas == null) {
            return "hpdi_taskrule";
        }
        for (ImportBillData billData : billDatas) {
            if (billData == null || billData.getData() == null) {
                continue;
            }
            String mainEntityId = billData.getMainEntityId();
            if (StringUtils.isEmpty(mainEntityId)) {
                mainEntityId = "hpdi_taskrule";
            }
            return mainEntityId;
        }
        return "hpdi_taskrule";
    }

    /**
     * Builds a map from combo value to localized label for the entry entity's collaruletype field.
     * If no such field exists, comboItems stays empty and so does the map.
     */
    private Map<String, String> getCollaRuleTypeCombo(String mainEntityId) {
        Map<String, String> comboKeyValue = new HashMap<>(16);
        try {
            List<ValueMapItem> comboItems = new ArrayList<>(10);
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(mainEntityId);
            EntityType entityType = (EntityType) mainType.getAllEntities().get("entryentity");
            DataEntityPropertyCollection properties = entityType.getProperties();
            for (IDataEntityProperty property : properties) {
                if (!(property instanceof ItemClassTypeProp)) {
                    continue;
                }
                ItemClassTypeProp itemTypeProp = (ItemClassTypeProp) property;
                if ("collaruletype".equals(itemTypeProp.getName())) {
                    comboItems = itemTypeProp.getComboItems();
                    break;
                }
            }
            for (ValueMapItem comboItem : comboItems) {
                comboKeyValue.put(comboItem.getValue(), comboItem.getName().getLocaleValue());
            }
        } catch (Exception e) {
            return comboKeyValue;
        }
        return comboKeyValue;
    }

    private Map<String, Long> queryAllBizTypeNumberAndId() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hbss_bussinessfield");
        // The constant filter 1 = 1 selects every row. If two rows share a number, the later one
        // wins the map entry.
        DynamicObjectCollection bizTypeDyColl = helper.queryOriginalCollection("id,number", new QFilter("1", "=", 1).toArray());
        Map<String, Long> bizTypeIdMap = new HashMap<>(16);
        if (bizTypeDyColl != null && !bizTypeDyColl.isEmpty()) {
            for (DynamicObject bizTypeDy : bizTypeDyColl) {
                bizTypeIdMap.put(bizTypeDy.getString("number"), bizTypeDy.getLong("id"));
            }
        }
        return bizTypeIdMap;
    }

}
