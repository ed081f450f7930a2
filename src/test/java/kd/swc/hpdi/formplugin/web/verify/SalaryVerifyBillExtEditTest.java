/*
 * Tests the salary verify card opened from the view of summary bill 1001. The card opens in edit
 * mode with person id 1230 and a change time. If the change time is in full date-time form, the
 * card fills payroll group PG01 from the person's salary file and locks the field. Any other form
 * leaves the group empty, but the card still takes the bill's org.
 */
package kd.swc.hpdi.formplugin.web.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;

/** The salary card of a summary verify bill takes the bill's org and the payroll group of the person's salary file. */
class SalaryVerifyBillExtEditTest {
    @BeforeEach
    void setUp() {
        VerifyTestData.load();
    }

    /**
     * The card is shown through the view's showForm, so it opens as a child of that view. It is
     * then found by the page id its parameter carries.
     */
    private static FormView openCard(String changeTime) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("hpdi_salaryverifycard");
        p.setStatus(OperationStatus.EDIT);
        p.setCustomParam("depEmpBoId", "1230");
        p.setCustomParam("changeTime", changeTime);
        VerifyTestData.open("hpdi_sumvbillview", 1001L).showForm(p);
        return Host.get().view(p.getPageId());
    }

    @Test
    void payrollGroupOfTheSalaryFileIsPrefilledAndLocked() {
        FormView card = openCard("2024-01-01 00:00:00");
        assertEquals("PG01", card.getModel().getDataEntity().getString("payrollgroup.number"));
        assertEquals(false, card.getControlState("payrollgroup", "enable"));
        ((BasedataEdit) card.getControl("payrollgroup")).f7(-1);
        // The payroll group picker offers only PG01 as well.
        assertEquals("[PG01]", VerifyTestData.column((ListView) Host.get().top(), "number").toString());
    }

    @Test
    void changeTimeInAnotherFormatPrefillsNothing() {
        FormView card = openCard("2024/01/01");
        // The org still comes from the bill (100) when the change time is in another form.
        assertEquals(100L, card.getModel().getDataEntity().getLong("org.id"));
        assertNull(card.getModel().getValue("payrollgroup"));
        // A null state means the enable state was never set, so the field stays unlocked.
        assertNull(card.getControlState("payrollgroup", "enable"));
    }
}
