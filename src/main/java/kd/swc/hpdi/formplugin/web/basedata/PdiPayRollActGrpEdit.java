/*
 * Before binding, copies row settings from the linked payrollactgtpl template onto the form's
 * entryentity rows. reloadPayRollActGTplData walks the form rows by index and takes ismustexecute
 * from the template row at the same position. It sets ispayrollactsyspreset to "1" where that
 * row's payroll action is system preset, using a map built by one query on hpdi_payrollact.
 * setIsExecuteEnable then locks isexecute on rows whose template row is must-execute. Nothing
 * happens when no template is set.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Description: 薪酬项目动作处理组定义编辑插件
 */
public class PdiPayRollActGrpEdit extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        DynamicObject payRollActGTplDyobj = this.getModel().getDataEntity().getDynamicObject("payrollactgtpl");
        // 重新加载薪酬项目动作处理策略模板数据
        if (null != payRollActGTplDyobj) {
            this.reloadPayRollActGTplData(payRollActGTplDyobj);
        }
    }

    /**
     * 重新加载薪酬项目动作处理策略模板数据
     *
     * @param payRollActGTplDyobj 薪酬项目动作处理策略模板
     */
    private void reloadPayRollActGTplData(DynamicObject payRollActGTplDyobj) {
        IDataModel model = this.getModel();
        // 薪酬项目动作处理策略模板分录 -- 薪酬项目动作分录
        DynamicObjectCollection tplEntryentities = payRollActGTplDyobj.getDynamicObjectCollection("entryentity");
        // 获取薪酬项目动作是否系统预置的属性
        Map<String, Boolean> payRollActIsPresetMap = this.getPayRollActIsSysPreSetProp(tplEntryentities);

        // 重新加载薪酬项目动作处理策略模板数据
        model.beginInit();
        // 分录 -- 薪酬项目动作分录
        int size = this.getModel().getEntryEntity("entryentity").size();
        for (int i = 0; i < size; i++) {
            DynamicObject tplEntryentity = tplEntryentities.get(i);
            // 是否必须执行
            model.setValue("ismustexecute", tplEntryentity.get("ismustexecute"), i);
            // 薪酬项目动作标识为薪酬项目动作系统预置，只读不可编辑
            String payRollActId = tplEntryentity.getString("payrollact.id");
            Boolean isPayRollActPreset = payRollActIsPresetMap.get(payRollActId);
            // This flag is only ever set to "1" here, never cleared. An action missing from the
            // query result leaves the row unchanged.
            if (null != isPayRollActPreset && isPayRollActPreset) {
                model.setValue("ispayrollactsyspreset", "1", i);
            }
        }
        // Values are written between beginInit and endInit, and the grid is refreshed once
        // afterwards with updateView.
        model.endInit();
        this.getView().updateView("entryentity");

        // 设置"是否执行"字段是否可编辑
        setIsExecuteEnable(tplEntryentities);
    }

    /**
     * 设置"是否执行"字段是否可编辑
     *
     * @param tplEntryentities 薪酬项目动作处理策略模板集合
     */
    private void setIsExecuteEnable(DynamicObjectCollection tplEntryentities) {
        int size = tplEntryentities.size();

        // Loops over template entries, not form rows. Row i gets isexecute disabled when template
        // row i has ismustexecute checked, and enabled otherwise.
        for (int i = 0; i < size; i++) {
            // 如果"必须执行"已勾选 那么"是否执行"字段不可编辑
            if (tplEntryentities.get(i).getBoolean("ismustexecute")) {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"isexecute"});
            } else {
                this.getView().setEnable(Boolean.TRUE, i, new String[]{"isexecute"});
            }
        }
    }

    /**
     * 获取薪酬项目动作是否系统预置的属性
     *
     * @param tplEntryentities 薪酬项目动作处理策略模板集合
     * @return Map<薪酬项目动作ID, 是否系统预置>
     */
    private Map<String, Boolean> getPayRollActIsSysPreSetProp(DynamicObjectCollection tplEntryentities) {
        // 获取薪酬项目动作集合
        List<Long> payRollActIds = tplEntryentities.stream().map(tplEntryentity -> tplEntryentity.getLong("payrollact.id")).collect(Collectors.toList());
        // 查询薪酬项目动作是否系统预置
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hpdi_payrollact");
        // One query with an id-in filter covers all actions. Results are keyed by the id as a
        // string; for example, id 123 with preset true gives "123" mapped to true, which matches
        // the getString lookup in reloadPayRollActGTplData.
        QFilter qFilter = new QFilter("id", "in", payRollActIds);
        DynamicObject[] payRollActDyobjs = serviceHelper.query("issyspreset", new QFilter[]{qFilter});

        Map<String, Boolean> payRollActIsPresetMap = new HashMap<>(16);
        for (DynamicObject payRollActDyobj : payRollActDyobjs) {
            payRollActIsPresetMap.put(payRollActDyobj.getString("id"), payRollActDyobj.getBoolean("issyspreset"));
        }
        return payRollActIsPresetMap;
    }

}
