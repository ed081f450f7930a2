/*
 * Tests the save of the summary bill view. A save given an OperateOption leaves billFieldValues on
 * it: a Base64-serialised map keyed by summary bill id, then by trigger id. Each card map holds
 * cardType, appNumber, and the lists objectValues and exeParams, whose entries name a field under
 * fieldNumber. A save after a confirmed org change replaces the verify bills, one per card. Bill
 * 1002 shows the management org instead and leaves no billFieldValues.
 */
package kd.swc.hpdi.formplugin.web.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/** The view page's save packs the field values of its cards, and its org fields follow the arrangement class. */
class SummaryVerifyBillViewEditTest {
    @BeforeEach
    void setUp() {
        VerifyTestData.load();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> names(Map<String, Object> card, String key) {
        return ((List<Map<String, Object>>) card.get(key)).stream().map(m -> m.get("fieldNumber")).collect(Collectors.toList());
    }

    @Test
    @SuppressWarnings("unchecked")
    void saveSplitsCardFieldsByTheCardEntity() {
        // the saved salary card stands for the payroll group entity, which lacks most of the card's fields
        VerifyTestData.put("{'hpdi_verifybill': [{'id': 1301, 'summarybill': 1001, 'entryentity': [{'id': 13011, 'triggercolla': 901,"
                + " 'cardtype': 'hpdi_salaryverifycard', 'bizobject': 'hsas_payrollgrp', 'appnumber': 'hsas'}]}]}");
        FormView view = VerifyTestData.open("hpdi_sumvbillview", 1001L);
        OperateOption option = OperateOption.create();
        view.invokeOperation("save", option);
        // The outer key is summary bill 1001, and the inner key is trigger 901 of verify bill row
        // 13011.
        Map<Long, Map<Long, Map<String, Object>>> values = SerializationUtils.deSerializeFromBase64(option.getVariableValue("billFieldValues"));
        Map<String, Object> card = values.get(1001L).get(901L);
        assertEquals("hpdi_salaryverifycard", card.get("cardType"));
        assertEquals("hsas", card.get("appNumber"));
        // org lands in objectValues, while payrollgroup lands in exeParams and not in
        // objectValues.
        assertTrue(names(card, "objectValues").contains("org"));
        assertTrue(names(card, "exeParams").contains("payrollgroup"));
        assertTrue(!names(card, "objectValues").contains("payrollgroup"));
    }

    @Test
    void saveReplacesTheVerifyBillsByTheCards() {
        FormView view = VerifyTestData.open("hpdi_sumvbillview", 1001L);
        view.getModel().setValue("org", 200L);
        // Answering Yes confirms the org-change prompt, so the view loads org 200's cards before
        // the save.
        Host.get().answer(MessageBoxResult.Yes);
        view.invokeOperation("save");
        List<DynamicObject> bills = Store.get().load("hpdi_verifybill", new QFilter[]{new QFilter("summarybill", "=", 1001L)});
        // Card types of all entries of the verify bills of 1001 are sorted, so the check ignores
        // bill and entry order. The three cards match those of arrangement TR02.
        assertEquals("[hpdi_salaryverifycard, hpdi_sinsurverifycard, hpdi_taxverifycard]", bills.stream()
                .flatMap(b -> b.getDynamicObjectCollection("entryentity").stream()).map(r -> r.getString("cardtype")).sorted()
                .collect(Collectors.toList()).toString());
    }

    @Test
    void otherArrangementClassShowsTheManagementOrg() {
        FormView view = VerifyTestData.open("hpdi_sumvbillview", 1002L);
        assertEquals(false, view.getControlState("org", "visible"));
        assertEquals(true, view.getControlState("morg", "visible"));
        OperateOption option = OperateOption.create();
        view.invokeOperation("save", option);
        // No field values are packed for the other arrangement class.
        assertNull(option.getVariableValue("billFieldValues"));
    }
}
