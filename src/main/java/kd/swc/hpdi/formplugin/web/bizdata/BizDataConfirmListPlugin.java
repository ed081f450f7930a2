/*
 * Lists business data records passed in by the caller together with the other business data
 * records related to them, one entry row for each selected/related pair. afterCreateNewData reads
 * the "ids" custom parameter and looks up relations in batches. It groups the related records by
 * the selected record they belong to and loads the selected records that have relations.
 * initEntryEntityTable then writes the pairs into "entryentity". Related records that are
 * themselves among the selected ids are left out. Opening the form checks the security flag,
 * registering listeners checks cancel-data and function rights, and "dosave" returns data to the
 * parent and closes the form.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSecurityServiceHelper;

public class BizDataConfirmListPlugin extends AbstractListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        SWCSecurityServiceHelper.checkSwcSecurityFlag(args);
        super.preOpenForm(args);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        // When "ids" is absent or empty, nothing is queried and the entry stays empty.
        List<Long> idList = (List<Long>) getView().getFormShowParameter().getCustomParam("ids");
        if (!CollectionUtils.isEmpty(idList)) {
            // 第一个参数为业务数据ID，第二个参数为业务数据。主要是为了存储关联的业务数据。
            Map<Long, List<DynamicObject>> relationMap = new HashMap<>(16);
            // 有关联关系的业务数据ID
            List<Long> haveRelatedIds = new ArrayList<>(10);
            // 已选择数据的ID集合
            Set<Long> selectedIdSet = new HashSet<>(idList.size());
            // A set copy of the ids lets the filter below test membership without scanning the
            // list.
            selectedIdSet.addAll(idList);
            // 按每组1000条分组查询
            List<List<Long>> partitionList = Lists.partition(idList, 1000);
            // Each relation lookup takes at most 1000 ids; for example, 2500 ids give three calls
            // of 1000, 1000 and 500.
            for (List<Long> subList : partitionList) {
                // 键为关联的业务数据ID，值为原业务数据ID
                Map<Long, Long> result = BizDataHelper.batchFindRelationIds(subList);
                List<Long> relationIds = new ArrayList<>(result.keySet());
                if (!CollectionUtils.isEmpty(relationIds)) {
                    // Origin ids are collected before related ids are filtered. If A and B are
                    // selected, A relates to C, and B relates to A, then relationIds [C, A]
                    // becomes [C], haveRelatedIds is [A, B] and relationMap is {A: [C]}. B is
                    // loaded later but produces no row.
                    haveRelatedIds.addAll(result.values());
                    relationIds = relationIds.stream().filter(obj -> !selectedIdSet.contains(obj)).collect(Collectors.toList());
                    DynamicObject[] relationObjs = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER
                            .query("expirydate,effectivedate,value,description,currency,bizdatacode",
                                    new QFilter[] {
                                            new QFilter("id", "in", relationIds)});

                    for (DynamicObject relationObj : relationObjs) {
                        // Each related id maps back to one origin id; several related records of
                        // the same origin accumulate in one list.
                        Long originId = result.get(relationObj.getLong("id"));
                        List<DynamicObject> list = relationMap.get(originId);
                        if (null == list) {
                            list = new ArrayList<>(10);
                            relationMap.put(originId, list);
                        }
                        list.add(relationObj);
                    }
                }
            }
            // Only selected records that have at least one relation are loaded. empposorgrel and
            // bizitem are fetched here because those columns come from the selected side only.
            DynamicObject[] selectObjs = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query(
                    "expirydate,effectivedate,value,description,currency,bizdatacode" + ",empposorgrel,bizitem",
                    new QFilter[] {
                            new QFilter("id", "in", haveRelatedIds) });
            initEntryEntityTable(selectObjs, relationMap);
        }
    }
    
    @Override
    public void registerListener(EventObject evt) {
        // 用户权限校验
        super.registerListener(evt);
        SWCPermissionServiceHelper.checkCancelDataAndFunctionRightWithException(this.getView(),true);
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        switch (key) {
            case "dosave":
                // 返回数据给父页面并关闭
                this.getView().returnDataToParent("hpdi_bizdatacalsalary");
                this.getView().invokeOperation("close");
                break;
            default:
                break;
        }
    }
    
    /**
     * 初始化分录表
     */
    private void initEntryEntityTable(DynamicObject[] selectObjs, Map<Long, List<DynamicObject>> relationMap) {
        IDataModel dataModel = this.getModel();
        // Batch row creation needs AbstractFormDataModel; any other model type leaves the entry
        // untouched.
        if (!(dataModel instanceof AbstractFormDataModel)) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        // indexRow counts written rows across all selected records while index walks selectObjs,
        // so the rows are contiguous. A record with two related records fills two consecutive rows
        // that repeat its own fields.
        int indexRow = 0;
        for (int index = 0; index < selectObjs.length; index++) {
            List<DynamicObject> relationObjs = relationMap.get(selectObjs[index].getLong("id"));
            if (relationObjs != null && relationObjs.size() > 0) {
                for (int indexJ = 0; indexJ < relationObjs.size(); indexJ++) {
                    // Base data columns are set by their id. The unprefixed columns come from the
                    // selected record and the "relation" columns come from the related record.
                    vs.set("empposorgrel", selectObjs[index].getLong("empposorgrel.id"), indexRow);
                    vs.set("bizitem", selectObjs[index].getLong("bizitem.id"), indexRow);
                    vs.set("bizdatacode", selectObjs[index].getString("bizdatacode"), indexRow);
                    vs.set("effectivedate", selectObjs[index].getDate("effectivedate"), indexRow);
                    vs.set("expirydate", selectObjs[index].getDate("expirydate"), indexRow);
                    vs.set("currency", selectObjs[index].getLong("currency.id"), indexRow);
                    vs.set("value", selectObjs[index].getString("value"), indexRow);
                    vs.set("description", selectObjs[index].getString("description"), indexRow);
                    vs.set("relationeffectivedate", relationObjs.get(indexJ).getDate("effectivedate"), indexRow);
                    vs.set("relationexpirydate", relationObjs.get(indexJ).getDate("expirydate"), indexRow);
                    vs.set("relationcurrency", relationObjs.get(indexJ).getLong("currency.id"), indexRow);
                    vs.set("relationvalue", relationObjs.get(indexJ).getString("value"), indexRow);
                    vs.set("relationdescription", relationObjs.get(indexJ).getString("description"), indexRow);
                    vs.set("relationbizdatacode", relationObjs.get(indexJ).getString("bizdatacode"), indexRow);
                    indexRow++;
                }
            }
        }
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        this.getView().updateView("entryentity");
    }
}
