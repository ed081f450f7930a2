package kd.swc.hpdi.formplugin.web.bizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Lists;
import kd.bos.standin.Store;

/** J4: the bill list: countdown, abandon. */
class BizDataBillListTest {
    @BeforeEach
    void setUp() {
        BizDataBillTestData.load();
        Lists.install();
    }

    @Test
    void onlyATempSavedBillIsAbandonedAndTheCountdownShows() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("hpdi_bizdatabill");
        ListView list = (ListView) Host.get().open(p);
        assertTrue(list.showRows().get(1).matches(".*countdown=\\d+天\\d+小时\\d+分.*"));
        list.select(1);
        list.invokeOperation("abandon");
        assertTrue(BizDataBillTestData.shown("不是暂存状态，不能废弃"));
        list.select(0);
        list.invokeOperation("abandon");
        Host.get().answer(MessageBoxResult.Yes);
        assertEquals("F", Store.get().loadSingle("hpdi_bizdatabill", 1301L).getString("billstatus"));
        assertEquals("D", Store.get().loadSingle("hpdi_bizdatabill", 1302L).getString("billstatus"));
    }
}
