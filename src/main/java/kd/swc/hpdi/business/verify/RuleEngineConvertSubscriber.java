/*
 * Takes a RuleEngineConvertEvent whose input the save service has filled, and builds verify bills
 * in memory without saving them. It groups each summary bill's cards by form id, so each form gets
 * one bill with one row per card. It registers each new bill in the event's output, which the save
 * service then checks and saves.
 */
package kd.swc.hpdi.business.verify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hpdi.business.verify.event.RuleEngineConvertEvent;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Turns the rule-engine card values of a summary verify bill into unsaved verify bills (hpdi_verifybill), one per
 * card form, each card a row of its entryentity (triggercolla, cardtype, bizobject, appnumber, fieldvalues).
 */
class RuleEngineConvertSubscriber implements Consumer<Object> {
    @Override
    @SuppressWarnings("unchecked")
    public void accept(Object event) {
        // The bus hands every posted event to every subscriber, so other event types are ignored
        // here.
        if (!(event instanceof RuleEngineConvertEvent)) {
            return;
        }
        RuleEngineConvertEvent convert = (RuleEngineConvertEvent) event;
        Map<Long, Map<Long, Map<String, Object>>> billFieldValues =
                (Map<Long, Map<Long, Map<String, Object>>>) convert.getInputData().get("billFieldValues");
        DynamicObject[] summaryBills = (DynamicObject[]) convert.getInputData().get("summaryVerifyBill");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hpdi_verifybill");
        for (DynamicObject summaryBill : summaryBills) {
            // A summary bill with no card values in the map gets no verify bill.
            Map<Long, Map<String, Object>> byTrigger = billFieldValues.get(summaryBill.getLong("id"));
            if (byTrigger == null) {
                continue;
            }
            // The map is rebuilt for each summary bill, so cards share a verify bill only within
            // one summary bill. For example, cards with forms A, A and B give two bills, and the A
            // bill has two rows.
            Map<String, DynamicObject> billByForm = new HashMap<>(16);
            byTrigger.forEach((triggerId, card) -> {
                String formId = (String) card.get("cardType");
                // The bill is created, and its output entry registered, only for the first card of
                // a form.
                DynamicObject verifyBill = billByForm.computeIfAbsent(formId, k -> {
                    DynamicObject bill = helper.generateEmptyDynamicObject();
                    bill.set("summarybill", summaryBill);
                    Map<String, Object> output = new HashMap<>(4);
                    // Success is always true here; the save service fails the operation on any
                    // entry that is not.
                    output.put("success", Boolean.TRUE);
                    List<DynamicObject> data = new ArrayList<>(1);
                    data.add(bill);
                    output.put("data", data);
                    convert.getOutputData().put(k, output);
                    return bill;
                });
                DynamicObjectCollection entry = verifyBill.getDynamicObjectCollection("entryentity");
                DynamicObject row = entry.addNew();
                row.set("triggercolla_id", triggerId);
                row.set("cardtype", formId);
                row.set("bizobject", card.get("objectNumber"));
                row.set("appnumber", card.get("appNumber"));
                // The card's object values are stored as one JSON text.
                row.set("fieldvalues", JSON.toJSONString(card.get("objectValues")));
            });
        }
    }
}
