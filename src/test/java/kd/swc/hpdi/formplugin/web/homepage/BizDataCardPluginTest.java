/*
 * Opens the home page on a one-month range and checks the counts on the data, bill, top-error and
 * error-chart cards. It then checks that the total count opens the all-business-data list with the
 * same 4 records.
 */
package kd.swc.hpdi.formplugin.web.homepage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;

/** J35: the home page cards for 2026-11, and a count opening its list. */
class BizDataCardPluginTest {
    @Test
    void cardsCountTheRangeAndACountOpensItsRecords() {
        HomePageTestData.openHome("2026-11-01", "2026-11-30");
        // With statuses 1, 4, 3, 1, the two status-1 records make the waiting count 2, and nothing
        // counts as transferred.
        FormView data = HomePageTestData.card("hpdi_bizdatacard");
        // 2 employees, 4 records: statuses 1, 4, 3, 1
        assertEquals("2 4 2 0 1 1", HomePageTestData.texts(data, "totalpeple", "totalcount", "waittransfercount", "transfercount",
                "failtransfercount", "convertedsalary"));
        // The bill card trios are bills, people and entries for temporary storage and for
        // exceptions.
        assertEquals("1 1 2 1 2 3", HomePageTestData.texts(HomePageTestData.card("hpdi_bizdatabillcard"), "temporarystoragecount",
                "temporarystoragecount1", "temporarystoragecount2", "dataexceptioncount", "dataexceptioncount1", "dataexceptioncount2"));
        assertEquals("考勤数据 2 绩效数据 1", HomePageTestData.texts(HomePageTestData.card("hpdi_bizdataerrtopcard"), "itemgroupname0",
                "itemgroupnumber0", "itemgroupname1", "itemgroupnumber1"));
        // Subtext 6 is the total error count, the sum of the chart test's slices 1+1+1+1+2.
        assertEquals("{top=40%, left=29%, textAlign=center, textStyle={color=#666666}, subtext=6}",
                HomePageTestData.card("hpdi_bizdataerrchartcard").getControlState("piechartap", "title"));

        data.invokeOperation("donothing_totalcount");
        ListView records = (ListView) Host.get().top();
        assertEquals("hpdi_allbizdata", records.getBillFormId());
        assertEquals(4, records.getPageData().size());
    }
}
