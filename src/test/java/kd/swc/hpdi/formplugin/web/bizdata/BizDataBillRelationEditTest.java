/*
 * Opens loop-item bill 1303 and checks the relation-data views: the whole-bill operation, the same
 * operation with a row selected, and the hyperlink on a row's relation cell each open a form whose
 * grid is read through column(). The second test changes stored business data under the open bill
 * and runs refreshrelationdata, which after the Yes answer rewrites the relation column of the
 * open grid.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import static kd.swc.hpdi.formplugin.web.bizdata.BizDataBillTestData.column;
import static kd.swc.hpdi.formplugin.web.bizdata.BizDataBillTestData.list;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

/** J5: the relation data of a loop-item bill's rows and their refresh. */
class BizDataBillRelationEditTest {
    @BeforeEach
    void setUp() {
        BizDataBillTestData.load();
    }

    @Test
    void theRelationsOfAllRowsOfASelectedRowAndOfAClickedCell() {
        // only a template with a loop item has relations
        assertEquals(Boolean.FALSE, BizDataBillTestData.openBill(1301L).getControlState("viewrelationdata", "visible"));
        FormView bill = BizDataBillTestData.openBill(1303L);
        // Bill 1303's template has the loop item, so the button is visible.
        assertEquals(Boolean.TRUE, bill.getControlState("viewrelationdata", "visible"));
        bill.invokeOperation("viewrelationdata");
        FormView relations = Host.get().top();
        assertEquals(list("BD0001", "BD0002"), column(relations, "relationbizdatacode"));
        assertEquals(list("2024-04-30", "2024-04-30"), column(relations, "afterupdatedate"));
        // The first relation is flagged as a conflict and the second is not.
        assertEquals(list("true", "false"), column(relations, "isconfilct"));
        relations.close();

        // With row 1 selected, the operation shows only that row's relations.
        BizDataBillTestData.selectRows(bill, 1);
        bill.invokeOperation("viewrelationdata");
        assertEquals(list("MD1332"), column(Host.get().top(), "bizdatacode"));
        Host.get().top().close();

        ((EntryGrid) bill.getControl("entryentity")).hyperLinkClick("relationdata", 0);
        assertEquals(list("500"), column(Host.get().top(), "relationvalue"));
    }

    @Test
    void aRefreshShowsTheNewFlagsOnTheOpenGrid() {
        FormView bill = BizDataBillTestData.openBill(1303L);
        // Deleting business data 1342 removes one of the relations before the refresh.
        Store.get().delete("hpdi_bizdata", Collections.singletonList(1342L));
        // 张三's BD0001 now ends before his row takes effect: related, no conflict
        DynamicObject related = Store.get().loadSingle("hpdi_bizdata", 1341L);
        related.set("expirydate", Values.toDate("2024-04-30"));
        Store.get().save(related);
        bill.invokeOperation("refreshrelationdata");
        Host.get().answer(MessageBoxResult.Yes);
        // The grid shows the new flags without reopening the bill, one per row.
        assertEquals(list("A", "B"), column(bill, "relationdata"));
    }
}
