/*
 * Each test starts from freshly loaded bill data. It drives the bill through BizDataBillTestData's
 * helpers for opening, picking persons, selecting rows, and reading columns and stored entries.
 * Status letters follow the stored billstatus: A before submit, B after submit or dosubmit, C
 * after submitandeffect and F after abandon. Row edits are checked in the store or in a reopened
 * bill, so they show what was written, not what the form holds.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import static kd.swc.hpdi.formplugin.web.bizdata.BizDataBillTestData.column;
import static kd.swc.hpdi.formplugin.web.bizdata.BizDataBillTestData.list;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/**
 * J1: the business-data bill: rows through the add-entry dialog, save of grid edits, period change, submit, abandon,
 * the check of new expiry dates and the item picker's input limits.
 */
class BizDataBillEditTest {
    @BeforeEach
    void setUp() {
        BizDataBillTestData.load();
    }

    @Test
    void aNewBillGetsTwoRowsAndIsSubmitted() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("hpdi_bizdatabill");
        p.setStatus(OperationStatus.ADDNEW);
        // The template, org and items reach a new bill as custom params: here template 21, org
        // 100, and items 11 and 12.
        p.setCustomParam("bizItemGroupId", 21L);
        p.setCustomParam("orgId", 100L);
        p.setCustomParam("mulBizItemIds", java.util.Arrays.asList(11L, 12L));
        FormView bill = Host.get().open(p);
        bill.getModel().setValue("billno", "B-1");
        bill.getModel().setValue("billname", "五月奖金");
        bill.getModel().setValue("adminorg", 81L);
        bill.getModel().setValue("calperiod", 51L);
        bill.invokeOperation("donothing_newentry");
        // Picks rows 0 and 1, which become E001 and E002.
        BizDataBillTestData.pick(0, 1);
        FormView dialog = Host.get().top();
        dialog.getModel().setValue("a01", "1000.5", 0);
        dialog.getModel().setValue("a01", "800", 1);
        // Only row 0 gets an effective date, yet ok still accepts both rows.
        dialog.getModel().setValue("effectivedate", "2024-05-01", 0);
        dialog.invokeOperation("ok");

        assertEquals(list("E001", "E002"), column(bill, "person_number"));
        // The a01 values come back as the text entered.
        assertEquals(list("1000.5", "800"), column(bill, "a01"));
        long id = bill.getModel().getDataEntity().getLong("id");
        // Ok alone stored both rows under the new bill's id; no save ran.
        assertEquals(2, BizDataBillTestData.storedEntries(id).size());
        // personcount counts the two persons added.
        assertEquals(2, bill.getModel().getDataEntity().getInt("personcount"));
        bill.invokeOperation("submit");
        assertEquals("B", Store.get().loadSingle("hpdi_bizdatabill", id).getString("billstatus"));
    }

    @Test
    void aPeriodChangeKeepsTheRowsOnNoAndClearsThemOnYes() {
        FormView bill = BizDataBillTestData.openBill(1301L);
        // A period change on a bill with rows asks first.
        bill.getModel().setValue("calperiod", 52L);
        assertTrue(BizDataBillTestData.shown("修改薪资期间，将清空已添加的业务数据，是否继续？"));
        // Cancel keeps period 2024-05 and both rows.
        Host.get().answer(MessageBoxResult.Cancel);
        assertEquals("2024-05", bill.getModel().getDataEntity().getString("calperiod.number"));
        assertEquals(2, column(bill, "person_number").size());

        bill.getModel().setValue("calperiod", 52L);
        // Yes clears the rows both in the form and in the store.
        Host.get().answer(MessageBoxResult.Yes);
        assertEquals(0, column(bill, "person_number").size());
        assertEquals(0, BizDataBillTestData.storedEntries(1301L).size());
    }

    @Test
    void saveStoresAnEditedCellAndADeletedRow() {
        FormView bill = BizDataBillTestData.openBill(1301L);
        bill.getModel().setValue("a01", "45.5", 0);
        BizDataBillTestData.selectRows(bill, 1);
        // Row 1 is ticked and deleted after Yes. No save is invoked, yet the reopened bill shows
        // the edited cell and one row left, so the confirmed delete stored both.
        bill.invokeOperation("donothing_deleteentry");
        Host.get().answer(MessageBoxResult.Yes);
        FormView reopened = BizDataBillTestData.openBill(1301L);
        assertEquals(list("E001"), column(reopened, "person_number"));
        assertEquals(list("45.5"), column(reopened, "a01"));
    }

    @Test
    void thePersonNodeSubmitStoresAnEditedCell() {
        // Opens bill 1301 with modelbillno BD-2405-101 as an extra parameter, the path the test
        // name calls the person node.
        FormView bill = BizDataBillTestData.openBill(1301L, "modelbillno", "BD-2405-101");
        bill.getModel().setValue("a01", "45.5", 0);
        bill.invokeOperation("dosubmit");
        assertEquals("B", Store.get().loadSingle("hpdi_bizdatabill", 1301L).getString("billstatus"));
        // The edited amount is stored in hpdi_bizdatabillent 1311, entry row 0, as its value.
        assertEquals("45.5", Store.get().loadSingle("hpdi_bizdatabillent", 1311L)
            .getDynamicObjectCollection("entryentity").get(0).getString("value"));
    }

    @Test
    void submitAndEffectApprovesTheBill() {
        BizDataBillTestData.openBill(1301L).invokeOperation("submitandeffect");
        // The status is C here, against B for a plain submit.
        assertEquals("C", Store.get().loadSingle("hpdi_bizdatabill", 1301L).getString("billstatus"));
    }

    @Test
    void aBillWithoutRowsCantBeSubmitted() {
        FormView bill = BizDataBillTestData.openBill(1304L);
        bill.invokeOperation("submit");
        assertTrue(BizDataBillTestData.shown("请先添加业务数据再提交。"));
        // The refused submit leaves the status at A.
        assertEquals("A", Store.get().loadSingle("hpdi_bizdatabill", 1304L).getString("billstatus"));
    }

    @Test
    void aTempSavedBillIsAbandonedAfterTheConfirm() {
        FormView bill = BizDataBillTestData.openBill(1301L);
        bill.invokeOperation("abandon");
        Host.get().answer(MessageBoxResult.Yes);
        assertEquals("F", Store.get().loadSingle("hpdi_bizdatabill", 1301L).getString("billstatus"));
        // After the abandon, the form shows labelabandon.
        assertEquals(Boolean.TRUE, bill.getControlState("labelabandon", "visible"));
    }

    @Test
    void aNewExpiryDateBeforeTheEffectiveDateIsReported() {
        DynamicObject stored = Store.get().loadSingle("hpdi_bizdatabill", 1303L);
        // Bill 1303 is changed to type 2 in the store before it is opened, and the expiry checks
        // below run on that type.
        stored.set("billtype", "2");
        Store.get().save(stored);
        FormView bill = BizDataBillTestData.openBill(1303L);
        // 2024-04-01 falls before MD1331's effective date, so the message appears; 2024-06-01 does
        // not.
        bill.getModel().setValue("updateexpirydate", "2024-04-01", 0);
        assertTrue(BizDataBillTestData.shown("业务数据“MD1331”的更新失效日期不能早于生效日期。"));
        bill.getModel().setValue("updateexpirydate", "2024-06-01", 0);
        assertFalse(BizDataBillTestData.shown("更新失效日期不能早于生效日期"));
    }

    @Test
    void theItemPickerLeavesOutAnItemThePersonFilledUpToItsLimit() {
        FormView bill = BizDataBillTestData.openBill(1303L);
        // C03 has no limit
        assertEquals(list("1", "1"), list(itemsOffered(bill, 0), itemsOffered(bill, 1)));
        // two at most; 张三 already has one in May besides his row here
        DynamicObject item = Store.get().loadSingle("hsbs_bizitem", 13L);
        item.set("maxinputtime", 2);
        Store.get().save(item);
        DynamicObject submitted = Store.get().loadSingle("hpdi_bizdata", 1341L);
        // Moving stored bizdata 1341 into period 51 gives that person one more entry alongside the
        // row here. That reaches the limit, so row 0's picker offers nothing while row 1's still
        // offers the item.
        submitted.set("calperiod", Store.get().loadSingle("hsbs_calperiod", 51L));
        Store.get().save(submitted);
        assertEquals(list("0", "1"), list(itemsOffered(bill, 0), itemsOffered(bill, 1)));
    }

    private static String itemsOffered(FormView bill, int row) {
        ((BasedataEdit) bill.getControl("bizitem")).f7(row);
        ListView picker = (ListView) Host.get().top();
        String count = String.valueOf(picker.getPageData().size());
        // Closing the picker puts the bill back on top for the next call.
        picker.close();
        return count;
    }
}
