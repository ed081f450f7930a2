package kd.swc.hpdi.business.bizdata;

import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.swc.hpdi.business.helper.BizDataBillEntryCheckingHelper;

/**
 * The service of the save_validate of the business-data bill's stored entries (hpdi_bizdatabillent): each detail's
 * value must fit its item's data type and decimals; an error names its entry's pk.
 */
public class BizDataBillEntValidateService implements BiConsumer<List<DynamicObject>, OperationResult> {
    @Override
    public void accept(List<DynamicObject> entries, OperationResult result) {
        for (DynamicObject entry : entries) {
            for (DynamicObject detail : entry.getDynamicObjectCollection("entryentity")) {
                String error = BizDataBillEntryCheckingHelper.checkValue(detail.getDynamicObject("bizitem"),
                    detail.getString("value"));
                if (error != null) {
                    result.addErrorInfo(new OperateErrorInfo("value", error, entry.getPkValue()));
                }
            }
        }
    }
}
