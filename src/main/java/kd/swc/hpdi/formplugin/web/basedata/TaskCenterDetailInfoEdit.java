/*
 * Fills display columns of the task-center detail entry after the data is bound. Each row's
 * collaboration rule is looked up by rule class and id, and the rule's creating org, payroll item
 * names and business app are copied into that row. All lookups go through one batched helper call.
 * The model is then marked unchanged so the filled values don't count as edits.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 
 * 任务中心-详情 表单插件
 *
 */
public class TaskCenterDetailInfoEdit extends AbstractFormPlugin {

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        this.setEntryDetail();
        this.getModel().setDataChanged(false);
    }

    private void setEntryDetail() {
        final DynamicObject dataEntity = this.getModel().getDataEntity(true);
        final DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");

        // An empty entry fills nothing, but afterBindData still resets the changed flag.
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }

        // 按协同规则类型分组收集规则ID
        final Map<String, Set<Long>> param = new HashMap<>(16);
        for (final DynamicObject dynamicObject : entryEntity) {
            final String crClass = dynamicObject.getString("collaruleclass");
            final long crId = dynamicObject.getLong("collarule.id");
            if (SWCStringUtils.isEmpty(crClass) || crId == 0) {
                continue;
            }
            final Set<Long> tempIds = param.computeIfAbsent(crClass, item -> new HashSet<>(16));
            tempIds.add(crId);
        }
        final Table<String, Long, DynamicObject> crObjectTable =
                HPDICloudCollaHelper.getInstance().queryMultiClassObject(param);

        final IDataModel model = this.getModel();
        // Writes values by row index between beginInit and endInit, then refreshes the entry grid
        // with updateView.
        model.beginInit();
        for (int i = 0; i < entryEntity.size(); i++) {
            final DynamicObject entry = entryEntity.get(i);
            final String crClass = entry.getString("collaruleclass");
            final long crId = entry.getLong("collarule.id");
            final DynamicObject cr = crObjectTable.get(crClass, crId);
            // Rows whose rule isn't returned by the query keep their current values.
            if (cr == null) {
                continue;
            }
            this.getModel().setValue("hrorg", cr.getLong("createorg.id"), i);
            this.getModel().setValue("payrollact", this.getPayRollActName(cr), i);
            this.getModel().setValue("bizappname", cr.getString("payrollactgtpl.bizapp.id"), i);
        }
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * Joins the rule's non-empty payrollact.name values with ";". For names X, blank and Y the
     * result is "X;Y"; with no names it returns "".
     */
    private String getPayRollActName(final DynamicObject cr) {
        final DynamicObjectCollection actEntry = cr.getDynamicObjectCollection("entryentity");
        final List<String> nameList = new ArrayList<>(10);
        for (final DynamicObject dynamicObject : actEntry) {
            final String name = dynamicObject.getString("payrollact.name");
            if (SWCStringUtils.isNotEmpty(name)) {
                nameList.add(name);
            }
        }
        if (CollectionUtils.isEmpty(nameList)) {
            return "";
        }
        return String.join(";", nameList);
    }
}
