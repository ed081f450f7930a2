package kd.swc.hpdi.business.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;

/**
 * Helper of the business-data bill's header.
 */
public class BizDataBillHelper {

    private static final String PROJECT = "swc-hpdi-business";

    private BizDataBillHelper() {
    }

    /**
     * Before rows are added the header must be complete (name, admin org, template and, for an adding bill, the
     * period); the bill is then saved. Returns false, and cancels the operation, when it is not.
     */
    public static boolean checkAndSaveBaseData(IFormView view, BeforeDoOperationEventArgs args) {
        DynamicObject bill = view.getModel().getDataEntity();
        boolean missing = bill.getString("billname") == null || bill.getString("billname").isEmpty()
            || bill.getDynamicObject("adminorg") == null || bill.getDynamicObject("bizitemgroup") == null
            || !"2".equals(bill.getString("billtype")) && bill.getDynamicObject("calperiod") == null;
        if (missing) {
            view.showTipNotification(ResManager.loadKDString("请先填写“单据名称”、“行政组织”、“业务数据模板”、“薪资期间”。",
                "BizDataBillHelper_0", PROJECT));
            args.setCancel(true);
            return false;
        }
        BizDataHelper.setRuleVersionCaseSaveBizItemGroup(view);
        OperateOption option = OperateOption.create();
        option.setVariableValue("is_self_save", "true");
        OperationResult result = view.invokeOperation("save", option);
        if (!result.isSuccess()) {
            args.setCancel(true);
            return false;
        }
        return true;
    }
}
