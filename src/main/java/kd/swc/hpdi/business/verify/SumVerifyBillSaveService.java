package kd.swc.hpdi.business.verify;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.verify.event.RuleEngineConvertEvent;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * The service of the summary verify bill view's save, submit and submit-and-effect (hpdi_sumvbillview): the card
 * values the view hands over in the option billFieldValues (bill id -> trigger id -> card data) become the bill's
 * verify bills (hpdi_verifybill) in place of those it had, through the rule-engine conversion of the event bus.
 * A bill without card values keeps its verify bills, and so do all bills when the conversion fails for one of them,
 * which fails the operation.
 */
public class SumVerifyBillSaveService implements BiConsumer<List<DynamicObject>, OperationResult> {
    private final OperateOption option;

    public SumVerifyBillSaveService(OperateOption option) {
        this.option = option;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void accept(List<DynamicObject> bills, OperationResult result) {
        Map<Long, Map<Long, Map<String, Object>>> billFieldValues =
                SerializationUtils.deSerializeFromBase64(option.getVariableValue("billFieldValues"));
        if (billFieldValues == null) {
            return;
        }
        Map<String, Object> input = new HashMap<>(4);
        input.put("billFieldValues", billFieldValues);
        input.put("summaryVerifyBill", bills.toArray(new DynamicObject[0]));
        RuleEngineConvertEvent event = new RuleEngineConvertEvent(input);
        SumVerifyBillEventBus.getInstance().post(event);
        for (Map<String, Object> output : event.getOutputData().values()) {
            if (!Boolean.TRUE.equals(output.get("success"))) {
                result.setSuccess(false);
                return;
            }
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hpdi_verifybill");
        helper.deleteByFilter(new QFilter[]{new QFilter("summarybill", "in", billFieldValues.keySet())});
        for (Map<String, Object> output : event.getOutputData().values()) {
            helper.save(((List<DynamicObject>) output.get("data")).toArray(new DynamicObject[0]));
        }
    }
}
