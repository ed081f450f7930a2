/*
 * Tests the status-track card of the home page. After the home page opens with a date range, the
 * card's grid holds one row per business item group with its counts, and the "more" button opens a
 * second view with the same rows. A hyperlink on a count cell opens a list of the bills or records
 * behind that count. The rows helper turns each grid row into one space-separated string, so a
 * whole grid can be compared with one assertion. HomePageTestData supplies the shared data and
 * finds the card.
 */
package kd.swc.hpdi.formplugin.web.homepage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/** J36: the status track grid per template, its "more" view and its links. */
class BizDataStatusTrackPluginTest {
    /**
     * Joins the group name and the six count fields of each entryentity row. A field with no value
     * prints as null through string concatenation, which is why empty counts show as null in the
     * expected strings.
     */
    private static String rows(FormView track) {
        return track.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("bizitemgroupname") + " " + r.getString("persontime") + " " + r.getString("bizdatanum") + " "
                        + r.getString("submitfailednum") + " " + r.getString("tocalculatepayrollnum") + " "
                        + r.getString("failedtransferpayrollnum") + " " + r.getString("transferredpayrollnum"))
                .collect(Collectors.toList()).toString();
    }

    @Test
    void showsTheGridItsMoreViewAndItsLinks() {
        HomePageTestData.openHome("2026-11-01", "2026-11-30");
        FormView track = HomePageTestData.card("hpdi_bizdatastatustrack");
        // Two rows are expected, one per template with data in November, and the row order is part
        // of the expected result.
        assertEquals("[考勤数据 2 3 1 1 1 null, 绩效数据 1 2 null 1 null 1]", rows(track));
        // The submit-failed cell of row 0 holds a non-zero count and carries this fore colour.
        assertEquals("#FB2323", track.getControlState("entryentity#0.submitfailednum", "forecolor"));

        track.getControl("more").click();
        // Host.get().top() is the view opened last, here the more view.
        FormView more = Host.get().top();
        // The more view hides its title panel but otherwise must match the card row by row.
        assertEquals(false, more.getControlState("titleflexpanel", "visible"));
        assertEquals(rows(track), rows(more));

        ((EntryGrid) track.getControl("entryentity")).hyperLinkClick("submitfailednum", 0);
        // The submit-failed link of row 0 lists bill BDB002, which the test data describes as the
        // partly failed bill.
        assertEquals("BDB002", ((ListView) Host.get().top()).getPageData().get(0).getString("billno"));
        ((EntryGrid) track.getControl("entryentity")).hyperLinkClick("transferredpayrollnum", 1);
        // codes reads bizdatacode, so this checks that the transferred link of row 1 lists only
        // record BD4003.
        assertEquals("[BD4003]", codes((ListView) Host.get().top()));

        // a horizontal template's status opens its record page, with the records of that status
        Store.get().loadJson("{\"hsbs_bizitemgroup\": [{\"id\": 20000000009, \"name\": \"绩效数据\", \"modeltype\": \"2\"}],"
                + " \"hpdi_bizdatarecord\": [{\"id\": 5001, \"bizitemgroup\": 20000000009, \"org\": 100, \"bizdatacode\": \"BR5001\","
                + " \"bizdatastatus\": \"3\"}, {\"id\": 5002, \"bizitemgroup\": 20000000009, \"org\": 100, \"bizdatastatus\": \"1\"}]}");
        ((EntryGrid) track.getControl("entryentity")).hyperLinkClick("transferredpayrollnum", 1);
        // After loadJson sets modeltype 2 on 绩效数据 and adds record 5001 (status 3) and record 5002
        // (status 1), the same link opens a list whose parent page is hpdi_bizdataherizonlist.
        // Only BR5001, the status-3 record, is listed.
        ListView records = (ListView) Host.get().top();
        assertEquals("hpdi_bizdataherizonlist", ((FormView) records.getParentView()).getMeta().getNumber());
        assertEquals("[BR5001]", codes(records));
    }

    /**
     * Lists the bizdatacode of each row on the list's current page, in page order.
     */
    private static String codes(ListView list) {
        return list.getPageData().stream().map(r -> r.getString("bizdatacode")).collect(Collectors.toList()).toString();
    }

    /**
     * With five extra templates in the store, the card shows five rows and the more view shows all
     * seven templates.
     */
    @Test
    void theHomePageShowsFiveTemplatesTheMoreViewAll() {
        // These three builders together form one JSON document. json opens the template array, and
        // bills and entries each start by closing the previous array. Appending them in that order
        // and adding "]}" gives three keyed arrays.
        StringBuilder json = new StringBuilder("{\"hsbs_bizitemgroup\": [");
        StringBuilder bills = new StringBuilder("], \"hpdi_bizdatabill\": [");
        StringBuilder entries = new StringBuilder("], \"hpdi_bizdatabillent\": [");
        for (int i = 1; i <= 5; i++) {
            // Template ids run from 30000000001 to 30000000005 and are named G1 to G5.
            json.append(i > 1 ? "," : "").append("{\"id\": ").append(30000000000L + i).append(", \"name\": \"G").append(i).append("\"}");
            // Bill 2100+i is in status C, belongs to org 100 and template i, and has audit date
            // 2026-11-0(i+1). For example, i=5 gives 2026-11-06.
            bills.append(i > 1 ? "," : "").append("{\"id\": ").append(2100 + i).append(", \"billno\": \"B").append(i)
                    .append("\", \"billstatus\": \"C\", \"org\": 100, \"auditdate\": \"2026-11-0").append(i + 1)
                    .append("\", \"bizitemgroup\": ").append(30000000000L + i).append("}");
            // Entry 2600+i ties bill 2100+i to person relation 3001.
            entries.append(i > 1 ? "," : "").append("{\"id\": ").append(2600 + i).append(", \"bizdatabillid\": ").append(2100 + i)
                    .append(", \"empposorgrel\": 3001}");
        }
        // The home page opens without a range, and the range is set only after loadJson. The
        // card's rows are therefore built with the five G templates already in the store.
        HomePageTestData.openHome(null, null);
        Store.get().loadJson(json.append(bills).append(entries).append("]}").toString());
        FormView home = HomePageTestData.card("hpdi_bizdatahomepage");
        home.getModel().setValue("datarange_startdate", "2026-11-01");
        home.getModel().setValue("datarange_enddate", "2026-11-30");
        FormView track = HomePageTestData.card("hpdi_bizdatastatustrack");
        // The five G templates plus the two of homepage.json make seven; the card is limited to
        // five of them.
        assertEquals(5, track.getModel().getEntryEntity("entryentity").size());
        track.getControl("more").click();
        assertEquals(7, Host.get().top().getModel().getEntryEntity("entryentity").size());
    }
}
