/*
 * Tests summary bill 1001. Its org picker lists HN and HD, the orgs granted to user 1. Its
 * create-task operation refreshes the bill, after which the task-center field shows a task named
 * after the bill number.
 */
package kd.swc.hpdi.formplugin.web.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;

/** The summary verify bill: its org picker and its create-task operation. */
class SummaryVerifyBillEditTest {
    @Test
    void orgPickerHoldsPermittedOrgsAndCreateTaskReloads() {
        VerifyTestData.load();
        FormView bill = VerifyTestData.open("hpdi_summaryvbill", 1001L);
        ((BasedataEdit) bill.getControl("org")).f7(-1);
        assertEquals("[HN, HD]", VerifyTestData.column((ListView) Host.get().top(), "number").toString());
        // Closing the picker brings the bill back to the top before the operation runs.
        Host.get().top().close();

        bill.invokeOperation("donothing_createtask");
        assertTrue(VerifyTestData.shown("op refresh: success"));
        // Host.text prints the multi-value task field as a bracketed list of names.
        assertEquals("[SVB001]", Host.text(bill.getModel().getValue("multaskcenter")));
    }
}
