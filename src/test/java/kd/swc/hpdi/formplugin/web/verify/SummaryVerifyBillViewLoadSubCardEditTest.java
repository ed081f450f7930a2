/*
 * Checks the order in which the saved cards of bill 1001 open in its view. Verify bill 1301 holds
 * a salary card with trigger 901 and a tax card with no trigger, and the trigger-less card opens
 * first. The open views are filtered to numbers ending in verifycard and read in opening order.
 */
package kd.swc.hpdi.formplugin.web.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Host;

/** The saved cards of a summary verify bill follow its arrangement's trigger order; unknown triggers come first. */
class SummaryVerifyBillViewLoadSubCardEditTest {
    @Test
    void unknownTriggersComeFirst() {
        VerifyTestData.load();
        VerifyTestData.put("{'hpdi_verifybill': [{'id': 1301, 'summarybill': 1001, 'entryentity': ["
                + "{'id': 13011, 'triggercolla': 901, 'cardtype': 'hpdi_salaryverifycard', 'bizobject': 'hsas_salaryfile'},"
                + "{'id': 13012, 'cardtype': 'hpdi_taxempverifycard', 'bizobject': 'itc_taxfile'}]}]}");
        VerifyTestData.open("hpdi_sumvbillview", 1001L);
        assertEquals("[hpdi_taxempverifycard, hpdi_salaryverifycard]", Host.get().views().stream()
                .map(v -> v.getMeta().getNumber()).filter(n -> n.endsWith("verifycard")).collect(Collectors.toList()).toString());
    }
}
