/*
 * Opens the home page, adds a bill with a large entry count and narrows the range. It then reads
 * the bill card's per-status counts of bills, distinct people and entries, its font colours, and
 * the exception list it opens.
 */
package kd.swc.hpdi.formplugin.web.homepage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/** The bill card's buckets: bills, distinct people and entries per status, exceptions apart from the status. */
class BizDataBillCardPluginTest {
    @Test
    void bucketsByStatusAndExceptionsApart() {
        HomePageTestData.openHome(null, null);
        Store.get().loadJson("{\"hpdi_bizdatabill\": [{\"id\": 2006, \"billno\": \"BDB006\", \"billstatus\": \"D\", \"org\": 100,"
                + " \"createtime\": \"2026-11-21 09:00:00\", \"bizdatacount\": 123456}]}");
        FormView home = HomePageTestData.card("hpdi_bizdatahomepage");
        home.getModel().setValue("datarange_startdate", "2026-11-01");
        home.getModel().setValue("datarange_enddate", "2026-11-30");
        // Bill 2006's 123456 entries make the under-approval trio read 1 0 123k+, so large entry
        // counts are shortened to thousands with a plus.
        FormView card = HomePageTestData.card("hpdi_bizdatabillcard");
        // BDB002 (audited, partly failed) is in no status bucket but is the exception
        assertEquals("1 0 123k+ 1 1 1 0 0 0 1 2 3", HomePageTestData.texts(card, "underapprovalcount", "underapprovalcount1",
                "underapprovalcount2", "approvalfailedcount", "approvalfailedcount1", "approvalfailedcount2", "waitsubmit",
                "waitsubmit1", "waitsubmit2", "dataexceptioncount", "dataexceptioncount1", "dataexceptioncount2"));
        // A non-empty failed bucket gets no fc state; the grey colour is left for empty buckets,
        // as the next test checks.
        assertEquals(null, card.getControlState("approvalfailedcount", "fc"));

        // The exception count opens a bill list holding just BDB002.
        card.invokeOperation("donothing_dataexceptioncount");
        ListView bills = (ListView) Host.get().top();
        assertEquals(1, bills.getPageData().size());
        assertEquals("BDB002", bills.getPageData().get(0).getString("billno"));
    }

    @Test
    void emptyFailedBucketsAreGrey() {
        HomePageTestData.openHome(null, null);
        FormView card = HomePageTestData.card("hpdi_bizdatabillcard");
        // Under the default range the exception bucket is empty, so its count gets the grey
        // #666666.
        assertEquals("#666666", card.getControlState("dataexceptioncount", "fc"));
    }
}
