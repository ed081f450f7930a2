/*
 * Opens the submission error log list over a widened operate-time range and checks its fail-count
 * column and the billno link's message.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import static kd.swc.hpdi.formplugin.web.bizdata.BizDataTestData.journal;
import static kd.swc.hpdi.formplugin.web.bizdata.BizDataTestData.openList;
import static kd.swc.hpdi.formplugin.web.bizdata.BizDataTestData.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.list.ListView;

/** J11: the submission error log list (BizDataErrorList). */
class BizDataErrorListTest {
    @BeforeEach
    void setUp() {
        BizDataTestData.load();
    }

    @Test
    void failCountIsTheSumOfBothCountsAndBlankWhenNone() {
        ListView list = openList("hpdi_bizdataerrorlog");
        // the list opens on the last 30 days; the test data keep their dates
        list.setFilterValues("operatetime", Arrays.asList("2020-01-01", "2099-12-31"));
        // The first log's fail count is the sum of its two counts, 5 here; a log with neither
        // count shows null, not zero.
        assertEquals(5, list.getCellValue(0, "matchfailnum"));
        assertNull(list.getCellValue(1, "matchfailnum"));
    }

    @Test
    void operateTimeFilterLimitsTheLogsAndTheMissingBillIsTold() {
        ListView list = openList("hpdi_bizdataerrorlog");
        // A start later than the older logs leaves one log on the page.
        list.setFilterValues("operatetime", Arrays.asList("2026-12-11", "2099-12-31"));
        assertEquals(1, list.getPageData().size());
        // Drains the journal so that shown sees only the link's message.
        journal();
        list.hyperLinkClick("billno", 0);
        assertTrue(shown("error: 关联单据不存在"));
    }
}
