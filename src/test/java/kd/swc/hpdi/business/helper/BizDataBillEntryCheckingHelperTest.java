/*
 * Checks that a value typed into an entry cell is checked as it is set. A rejected value shows a
 * message in the host journal and leaves the cell at its previous value. Each test reloads the
 * data and opens bill 1301, except the currency test, which opens bill 1303.
 */
package kd.swc.hpdi.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Values;
import kd.swc.hpdi.formplugin.web.bizdata.BizDataBillTestData;

/** The checks of typed entry values: a wrong value is reported and the old one comes back. */
class BizDataBillEntryCheckingHelperTest {
    private FormView bill;

    @BeforeEach
    void setUp() {
        BizDataBillTestData.load();
        bill = BizDataBillTestData.openBill(1301L);
        // Drains the journal, so messages logged while loading and opening are not seen by later
        // checks.
        Host.get().takeJournal();
    }

    private Object cell(String field) {
        return bill.getModel().getValue(field, 0);
    }

    @Test
    void anAmountMustBeANumberWithAtMostTheItemsDecimals() {
        bill.getModel().setValue("a01", "abc", 0);
        assertTrue(BizDataBillTestData.shown("“绩效奖金”的值必须是数字。"));
        // The rejected text leaves the saved amount 1200 in place.
        assertEquals("1200", cell("a01"));
        bill.getModel().setValue("a01", "12.345", 0);
        // 12.345 has three decimals, one more than the item allows.
        assertTrue(BizDataBillTestData.shown("“绩效奖金”的值最多保留2位小数。"));
        bill.getModel().setValue("a01", "12.30", 0);
        // An accepted value keeps its text as typed, trailing zero included.
        assertEquals("12.30", cell("a01"));
        // a text item takes any text
        bill.getModel().setValue("b02", "abc", 0);
        assertEquals("abc", cell("b02"));
    }

    @Test
    void theEffectiveDateCantBeAfterTheExpiryDate() {
        // The row's effective date is 2024-05-01, so an expiry of 2024-04-30 is earlier and is
        // rejected; expiry stays empty.
        bill.getModel().setValue("expirydate", "2024-04-30", 0);
        assertTrue(BizDataBillTestData.shown("失效日期不能早于生效日期。"));
        assertEquals(null, cell("expirydate"));
        bill.getModel().setValue("expirydate", "2024-05-31", 0);
        // Once expiry is 2024-05-31, an effective date of 2024-06-01 falls after it and reverts to
        // 2024-05-01.
        bill.getModel().setValue("effectivedate", "2024-06-01", 0);
        assertTrue(BizDataBillTestData.shown("生效日期不能晚于失效日期。"));
        assertEquals(Values.toDate("2024-05-01"), cell("effectivedate"));
    }

    @Test
    void theCurrencyCantHoldFewerDecimalsThanTheAmount() {
        FormView vertical = BizDataBillTestData.openBill(1303L);
        vertical.getModel().setValue("value", "800.5", 0);
        // By its message, currency 2 allows 0 decimals, but 800.5 has one, so the currency stays
        // CNY.
        vertical.getModel().setValue("currency", 2L, 0);
        assertTrue(BizDataBillTestData.shown("币种“日元”的金额最多保留0位小数。"));
        assertEquals("CNY", ((DynamicObject) vertical.getModel().getValue("currency", 0)).getString("number"));
    }
}
