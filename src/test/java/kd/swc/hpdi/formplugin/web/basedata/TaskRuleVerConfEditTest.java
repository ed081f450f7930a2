/*
 * Tests the verify-bill cards of a task rule. Ticking manual verify on a row places its app on a
 * card and gives the row a number starting with "HDD-". A picker lists only the manual apps, and
 * choosing one moves that app to a new card with its own number. Removing an app from its card
 * clears its rows' numbers, and the number of cards is capped.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;

class TaskRuleVerConfEditTest {
    @BeforeEach
    void setUp() {
        BasedataTestData.load();
    }

    private static Object visible(FormView view, String key) {
        return view.getControlState(key, "visible");
    }

    @Test
    void thePickerMovesAnAppToANewCardAndAFifthCardIsRefused() {
        FormView rule = BasedataTestData.open("hpdi_taskrule", 1003L);
        // The verify-bill panel is hidden until a row is set to manual verify.
        assertEquals(Boolean.FALSE, visible(rule, "flexverifybill"));
        rule.getModel().setValue("ismanualverify", Boolean.TRUE, 0);
        rule.getModel().setValue("ismanualverify", Boolean.TRUE, 1);
        assertEquals(Boolean.TRUE, visible(rule, "flexverbillcardoapphsas1"));
        String hsasNumber = (String) rule.getModel().getValue("verifynumber", 0);
        // Rows that share the hsas app get one number starting with "HDD-".
        assertTrue(hsasNumber.startsWith("HDD-"));

        // a new card, its add button opens the picker, which offers the manual apps only
        rule.invokeOperation("donothing_createverifybill");
        // The new card may be card 2 or card 3, so the test finds the visible one before clicking
        // its add button.
        int card = Boolean.TRUE.equals(visible(rule, "flexverbillcardone3")) ? 3 : 2;
        rule.getControl("vecverbillcardoappadd" + card).click();
        rule.invokeOperation("showverconf");
        FormView picker = Host.get().top();
        assertEquals(Boolean.TRUE, visible(picker, "itc"));
        // The picker shows itc, a manual app, and hides hcdm, which has no manual row.
        assertEquals(Boolean.FALSE, visible(picker, "hcdm"));
        picker.getModel().setValue("itc", Boolean.TRUE);
        picker.invokeOperation("donothing_ok");
        assertEquals(rule, Host.get().top());
        // Moving itc gives row 1 a new number, while the hsas row keeps its own and stays on card
        // 1.
        assertEquals(hsasNumber, rule.getModel().getValue("verifynumber", 0));
        assertEquals(Boolean.TRUE, visible(rule, "flexverbillcardoapphsas1"));
        assertTrue(((String) rule.getModel().getValue("verifynumber", 1)).startsWith("HDD-"));

        // removing hsas from its card clears its rows' number
        rule.getControl("vecverbillcardoapphsas_1").click();
        // Removing hsas from its card clears row 0's number to an empty string.
        assertEquals("", rule.getModel().getValue("verifynumber", 0));
        for (int i = 0; i < 3; i++) {
            rule.invokeOperation("donothing_createverifybill");
        }
        BasedataTestData.shown("");
        rule.invokeOperation("donothing_createverifybill");
        // Once the cap is reached, one more create shows a tip instead of adding a card.
        assertTrue(BasedataTestData.shown("tip: 核定单已达最大个数，继续在核定单中进行设置即可。"));
    }

    @Test
    void changingTheRuleUnticksManualVerify() {
        FormView rule = BasedataTestData.open("hpdi_taskrule", 1003L);
        rule.getModel().setValue("ismanualverify", Boolean.TRUE, 0);
        // Changing a row's rule unticks manual verify and clears its number.
        rule.getModel().setValue("collarule", 802L, 0);
        assertEquals(Boolean.FALSE, rule.getModel().getValue("ismanualverify", 0));
        assertEquals("", rule.getModel().getValue("verifynumber", 0));
    }
}
