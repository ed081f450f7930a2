/*
 * Adds confirmation prompts to the audit, enable and disable operations of the task rule list.
 * When a prompt is needed, the operation is cancelled and a confirm box is shown. The box's
 * callback id is the same constant that confirmCallBack later writes as an operation option
 * variable when it re-invokes the operation. On that second run, each handler finds the variable
 * and lets the operation through without prompting, so each constant must serve as both callback
 * id and option key.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.swc.hpdi.business.basedata.TaskRuleHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 描述：协作任务编排列表重写类
 */
public class TaskRuleList extends AbstractListPlugin {

    private static final String SWC_HPDI_FORMPLUGIN = "swc-hpdi-formplugin";
    /**
     * 禁用参数标识
     */
    private static final String DISABLE_PARAM_CONFIRM = "disable_afterconfirm";
    private static final String ENABLE_CONFIRM = "enable_afterconfirm";
    private static final String AUDIT_CONFIRM = "audit_afterconfirm";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String opKey = formOperate.getOperateKey();
        IListView listView = (IListView)this.getView();
        // Selection is read once here and passed to every handler; the audit and enable checks
        // look at the number of selected keys.
        ListSelectedRowCollection selectIds = listView.getSelectedRows();
        Object[] primaryKeys = selectIds.getPrimaryKeyValues();

        switch(opKey){
            case "audit":
                preAuditValid(args, formOperate, primaryKeys);
                break;
            case "enable":
                enableConfirm(args, formOperate, primaryKeys);
                break;
            case "disable":
                disableConfirm(args, formOperate, primaryKeys);
                break;
            default:
        }
    }

    private void preAuditValid(BeforeDoOperationEventArgs args, FormOperate formOperate, Object[] primaryKeys) {
        // A set AUDIT_CONFIRM variable means the user has already confirmed, so no check is
        // repeated.
        if (formOperate.getOption().tryGetVariableValue(AUDIT_CONFIRM, new RefObject<>())){
            return;
        }
        // Multi-row audit always asks for confirmation, without checking whether any conflicting
        // rule exists.
        if (primaryKeys.length > 1) {
            args.setCancel(true);
            String msg = ResManager.loadKDString("批量审核时，将禁用相同算发薪管理组织和已订阅业务事件下已审核且可用的数据。是否继续？", "TaskRuleList_4", SWC_HPDI_FORMPLUGIN, new Object[0]);
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(AUDIT_CONFIRM));
            return;
        }
        String billFormId = getBillFormId();
        SWCDataServiceHelper helper = new SWCDataServiceHelper(billFormId);
        DynamicObject[] dataEntitys = helper.query(primaryKeys);
        for (DynamicObject dataEntity : dataEntitys) {
            long selfId = dataEntity.getLong("boid");
            long msgsubscriberId = dataEntity.getLong("msgsubscriber.id");
            long orgId = dataEntity.getLong("createorg.id");
            String name = dataEntity.getString("createorg.name");
            String msgsubscriberName = dataEntity.getString("msgsubscriber.name");
            //是否存在数据
            if (TaskRuleHelper.isRuleExist(orgId, msgsubscriberId, selfId, billFormId)){
                args.setCancel(true);
                String msg = ResManager.loadKDString("{0}下存在”{1}”的已审核且可用协作任务编排数据，是否替换？", "TaskRuleList_5", SWC_HPDI_FORMPLUGIN, new Object[]{name, msgsubscriberName});
                String submsg= ResManager.loadKDString("被替换数据的使用状态将更新为禁用，不可再被使用。", "TaskRuleList_6", SWC_HPDI_FORMPLUGIN, new Object[0]);
                this.getView().showConfirm(msg, submsg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(AUDIT_CONFIRM));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt){
        super.confirmCallBack(evt);
        OperateOption op = OperateOption.create();
        // Only a result of Yes re-runs the operation; any other answer leaves the original
        // operation cancelled.
        String result = evt.getResult().toString();
        if ("Yes".equals(result)){
            String callBackId = evt.getCallBackId();
            switch(callBackId){
                case AUDIT_CONFIRM:
                    op.setVariableValue(AUDIT_CONFIRM,"true");
                    this.getView().invokeOperation("audit", op);
                    break;
                case ENABLE_CONFIRM:
                    op.setVariableValue(ENABLE_CONFIRM,"true");
                    this.getView().invokeOperation("enable", op);
                    break;
                case DISABLE_PARAM_CONFIRM:
                    op.setVariableValue(DISABLE_PARAM_CONFIRM,"true");
                    this.getView().invokeOperation("disable", op);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 启用提示
     */
    private void enableConfirm(BeforeDoOperationEventArgs args, FormOperate formOperate, Object[] primaryKeys) {
        if (formOperate.getOption().tryGetVariableValue(ENABLE_CONFIRM, new RefObject<>())){
            return;
        }
        if (primaryKeys.length > 1) {
            args.setCancel(true);
            String msg = ResManager.loadKDString("批量启用时，将禁用相同算发薪管理组织和已订阅业务事件下已审核且可用的数据。是否继续？", "TaskRuleList_3", SWC_HPDI_FORMPLUGIN, new Object[0]);
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(ENABLE_CONFIRM));
            return;
        }
        String billFormId = getBillFormId();
        // Single selection is assumed from here, so only the first key is used.
        DynamicObject selectObject = TaskRuleHelper.getTaskRuleById(primaryKeys[0], billFormId);
        SWCDataServiceHelper anotherHelper = new SWCDataServiceHelper(billFormId);
        DynamicObject anotherObject = TaskRuleHelper.getAnotherData(anotherHelper,selectObject, "1");
        String status = selectObject.getString("status");
        // The replacement prompt appears only when another matching rule is found and the selected
        // rule's status is C. Otherwise enabling proceeds without a prompt.
        if (anotherObject != null && "C".equals(status)){
            String name = selectObject.getString("createorg.name");
            String msgsubscriberName = selectObject.getString("msgsubscriber.name");
            String msg = ResManager.loadKDString("{0}下存在”{1}”的已审核且可用协作任务编排数据，是否替换？", "TaskRuleList_5", SWC_HPDI_FORMPLUGIN, new Object[]{name, msgsubscriberName});
            String submsg= ResManager.loadKDString("被替换数据的使用状态将更新为禁用，不可再被使用。", "TaskRuleList_6", SWC_HPDI_FORMPLUGIN, new Object[0]);
            this.getView().showConfirm(msg, submsg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(ENABLE_CONFIRM));
            args.setCancel(true);
        }
    }

    /**
     * Falls back to hpdi_taskrule when the list was opened without a bill form id.
     */
    private String getBillFormId() {
        ListShowParameter formShowParameter = (ListShowParameter)getView().getFormShowParameter();
        String billFormId = formShowParameter.getBillFormId();
        if (StringUtils.isEmpty(billFormId)) {
         billFormId = "hpdi_taskrule";
        }
        return billFormId;
    }

    /**
     * 禁用提示
     */
    private void disableConfirm(BeforeDoOperationEventArgs args, FormOperate formOperate, Object[] primaryKeys){
        DynamicObject[] selectObject = TaskRuleHelper.getTaskRuleByIds(Arrays.asList(primaryKeys), getBillFormId());
        // If any selected rule is not in status C or has enable set to 0, the method returns
        // before prompting and the disable runs directly. The prompt appears only when every
        // selected rule passes this check.
        for ( DynamicObject taskRule : selectObject) {
            if (!"C".equals(taskRule.getString("status")) || taskRule.getString("enable").equals("0")){
                return;
            }
        }
        // This check runs after the status loop, so it is reached again when confirmCallBack
        // re-invokes disable, and there it stops a second prompt.
        if(!formOperate.getOption().tryGetVariableValue(DISABLE_PARAM_CONFIRM, new RefObject<>())){
            // 禁用提示
            String msg = ResManager.loadKDString("禁用该协作任务编排后，对应的订阅消息将无法使用协作任务编排。是否禁用？",
                    "TaskRuleList_0", SWC_HPDI_FORMPLUGIN, new Object[0]);
            showConfirm(msg, DISABLE_PARAM_CONFIRM);
            args.setCancel(true);
        }
    }

    /**
     * Unlike the audit and enable prompts, this one passes no ConfirmTypes value.
     */
    private void showConfirm(String msg, String confirmListener) {
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(confirmListener));
    }

}
