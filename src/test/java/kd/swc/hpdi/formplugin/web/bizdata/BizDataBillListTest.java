/*
 * Checks list operations on the bill list built from the bill fixtures, with list support
 * installed by Lists.install. Rows are read as rendered text lines: the countdown is matched by
 * pattern while the pay node is pending, and shows as a dash once the node has passed. Abandon is
 * tried first on a row that is not temp-saved, then on temp-saved bill 1301 after answering Yes,
 * and refreshstatus is run on two selected bills.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Lists;
import kd.bos.standin.Store;

/** J4: the bill list: countdown (the org's own pay node before the one for every org), abandon, transfer status refresh. */
class BizDataBillListTest {
    @BeforeEach
    void setUp() {
        BizDataBillTestData.load();
        Lists.install();
    }

    @Test
    void onlyATempSavedBillIsAbandonedAndTheCountdownShows() {
        ListView list = BizDataTestData.openList("hpdi_bizdatabill");
        // The countdown is days, then hours 0 to 23, then minutes 0 to 59.
        assertTrue(list.showRows().get(1).matches(".*countdown=\\d+天([01]?\\d|2[0-3])小时[0-5]?\\d分 .*"));
        // the pay node of 住房补贴模板 has passed
        assertTrue(list.showRows().get(3).contains(" countdown=- "));
        // The refused abandon asks no confirmation and leaves bill 1302 at status D.
        list.select(1);
        list.invokeOperation("abandon");
        assertTrue(BizDataBillTestData.shown("不是暂存状态，不能废弃"));
        list.select(0);
        list.invokeOperation("abandon");
        Host.get().answer(MessageBoxResult.Yes);
        // Only the temp-saved bill reaches status F, after the Yes answer.
        assertEquals("F", Store.get().loadSingle("hpdi_bizdatabill", 1301L).getString("billstatus"));
        assertEquals("D", Store.get().loadSingle("hpdi_bizdatabill", 1302L).getString("billstatus"));
    }

    @Test
    void refreshingTwoBillsCopiesTheStoredStatusOntoEachEntryOfTheSameCode() {
        // bill 1304 updates the business data BD0001 that bill 1303 reported
        Store.get().loadJson("{\"hpdi_bizdatabillent\": [{\"id\": 1335, \"bizdatabillid\": 1303, \"bizdatacode\": \"BD0001\"},"
                + " {\"id\": 1345, \"bizdatabillid\": 1304, \"bizdatacode\": \"BD0001\"}]}");
        ListView list = BizDataTestData.openList("hpdi_bizdatabill");
        // Rows 2 and 3 are bills 1303 and 1304; both entries loaded above share the code, so both
        // take the stored status 3.
        list.select(2, 3);
        list.invokeOperation("refreshstatus");
        assertEquals("3", BizDataTestData.status("hpdi_bizdatabillent", 1335L));
        assertEquals("3", BizDataTestData.status("hpdi_bizdatabillent", 1345L));
    }
}
