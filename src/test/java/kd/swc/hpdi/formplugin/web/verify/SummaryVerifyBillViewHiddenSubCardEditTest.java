/*
 * Tests when the compensation card (container-hcdm) is hidden. openWithApps reloads the verify
 * data and adds action type 101130 and action 1402. It then sets bill 1001 to flow type 2 with
 * that action and the given verify apps, saves the bill, and opens its view.
 */
package kd.swc.hpdi.formplugin.web.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

/** The compensation card is hidden for flow type 2 of the listed action types when other apps are verified too. */
class SummaryVerifyBillViewHiddenSubCardEditTest {
    private static FormView openWithApps(long... apps) {
        VerifyTestData.load();
        VerifyTestData.put("{'hbss_actiontype': [{'id': 101130}], 'hbss_action': [{'id': 1402, 'actiontype': 101130}]}");
        DynamicObject bill = Store.get().loadSingle("hpdi_summaryvbill", 1001L);
        bill.set("flowtype", "2");
        bill.set("action_id", 1402L);
        // The list is cleared first so that only the given apps remain on the bill.
        bill.getDynamicObjectCollection("verifyapp").clear();
        for (long app : apps) {
            bill.getDynamicObjectCollection("verifyapp").addNew().set("fbasedataid_id", app);
        }
        Store.get().save(bill);
        return VerifyTestData.open("hpdi_sumvbillview", 1001L);
    }

    @Test
    void compensationCardHiddenOnlyBesideOtherApps() {
        // With apps 24 and 21 the container is hidden.
        assertEquals(false, openWithApps(24L, 21L).getControlState("container-hcdm", "visible"));
        // With app 24 alone, no visible state is set on it.
        assertNull(openWithApps(24L).getControlState("container-hcdm", "visible"));
        // The pay-setting container is hidden even with app 24 alone.
        assertEquals(false, openWithApps(24L).getControlState("container-hsas_paysetting", "visible"));
    }
}
