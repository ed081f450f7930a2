/*
 * List plugin for the verify bill view. It marks every operation started from the list with
 * bill_option_form set to list. A click on the approver column link first checks a permission;
 * without it, the click shows an error and is cancelled.
 */
package kd.swc.hpdi.formplugin.web.verify;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * description: SummaryVerifyBillViewList核定单
 */
public class SummaryVerifyBillViewList extends AbstractListPlugin {

    private static final Log LOGGER = LogFactory.getLog(SummaryVerifyBillViewList.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        OperateOption option = source.getOption();
        // Runs for every operation on this list, whatever its key.
        option.setVariableValue("bill_option_form", "list");
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Only the approver column link is checked; other hyperlink fields pass through unchanged.
        if ("approverlistcolumnap".equalsIgnoreCase(args.getFieldName())) {
            long userId = RequestContext.get().getCurrUserId();
           boolean permFlag = SWCPermissionServiceHelper.hasPerm(userId,"0NXW1VOPH+QV",
               "hpdi_summaryvbill","0K6+MBJ9Z+KL");
           if(!permFlag){
               String msg = ResManager.loadKDString("无“薪酬核定单”的“查看流程图”权限，请联系管理员。", "SummaryVerifyBillViewList_0",
                   "swc-hpdi-formplugin", new Object[0]);
               getView().showErrorNotification(msg);
               // Cancelling the event stops the default link handling, so nothing opens after the
               // error notification.
               args.setCancel(true);
           }
        }
    }

}
