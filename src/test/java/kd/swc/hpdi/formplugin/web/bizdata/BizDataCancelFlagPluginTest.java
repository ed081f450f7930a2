/*
 * Acts as an approver at node AuditTask_1 on bill 1302: dofail opens a form for the failure
 * description, and saving it writes status and description onto the selected stored entries;
 * docancel opens a count dialog, and saving that clears flags again. The stored columns are read
 * through stored() after each save.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import static kd.swc.hpdi.formplugin.web.bizdata.BizDataBillTestData.list;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;

/** J6: an approver flags rows failed, then takes the flag back through the count dialog. */
class BizDataCancelFlagPluginTest {
    @BeforeEach
    void setUp() {
        BizDataBillTestData.load();
    }

    /**
     * Reads one field of every stored entry of bill 1302.
     */
    private static java.util.List<String> stored(String field) {
        return BizDataBillTestData.storedEntries(1302L).stream().map(e -> e.getString(field)).collect(Collectors.toList());
    }

    @Test
    void failedRowsAreFlaggedExceptPushedOnesAndOneFlagIsCancelled() {
        // The CURNODE parameter places the form at the approval node that allows flagging.
        FormView bill = BizDataBillTestData.openBill(1302L, "CURNODE", "AuditTask_1");
        bill.invokeOperation("dofail");
        // Without a selection the operation only prompts and opens no form.
        assertTrue(BizDataBillTestData.shown("请选择“业务数据”。"));
        BizDataBillTestData.selectRows(bill, 0, 1, 2);
        bill.invokeOperation("dofail");
        FormView fail = Host.get().top();
        fail.getModel().setValue("approvedesc", "金额有误");
        // Saving the fail form writes the description and status onto each selected row that was
        // not pushed.
        fail.invokeOperation("dosave");
        // the third row was pushed to salary ("1") and keeps no flag
        assertEquals(list("1", "1", ""), stored("dataapprovestatus"));
        assertEquals(list("金额有误", "金额有误", ""), stored("approvedesc"));

        // Selects one flagged row and the pushed row.
        BizDataBillTestData.selectRows(bill, 0, 2);
        bill.invokeOperation("docancel");
        FormView cancel = Host.get().top();
        // The dialog counts 2 selected rows, of which only 1 carries a flag, since the pushed row
        // has none.
        assertEquals(list("2", "1"), list(String.valueOf(cancel.getControlState("totalnum", "text")),
                String.valueOf(cancel.getControlState("flagnum", "text"))));
        cancel.invokeOperation("dosave");
        // The cancelled row moves to status 2, and row 1, not selected, keeps its flag.
        assertEquals(list("2", "1", ""), stored("dataapprovestatus"));
        // Cancelling also clears the row's description.
        assertEquals(list("", "金额有误", ""), stored("approvedesc"));
    }
}
