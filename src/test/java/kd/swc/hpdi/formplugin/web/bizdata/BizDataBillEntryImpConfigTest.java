/*
 * Checks the two percentages of BizDataBillEntryImpConfig: import progress against total rows, and
 * failed-file progress against parsed rows, each forced to 100 once the import has ended.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The percentages the import progress form and the failed-rows file writer report. */
class BizDataBillEntryImpConfigTest {

    @Test
    void progressIsTruncatedAndHeldAt99UntilTheImportHasEnded() {
        BizDataBillEntryImpConfig conf = new BizDataBillEntryImpConfig(null);
        // With no totals set, progress is 0 rather than a division error.
        assertEquals(0, conf.getProgress());
        conf.setTotalRows(1000);
        conf.setDealRows(257);
        // 257 of 1000 is 25.7, truncated to 25.
        assertEquals(25, conf.getProgress());
        conf.setDealRows(1000);
        // Even with every row dealt, progress stays at 99 until the end flag is set.
        assertEquals(99, conf.getProgress());
        conf.setDealEnd(true);
        assertEquals(100, conf.getProgress());
    }

    @Test
    void errorFileProgressCountsAgainstParsedRowsWithoutCap() {
        BizDataBillEntryImpConfig conf = new BizDataBillEntryImpConfig(null);
        conf.setTotalRows(10);
        conf.setDealRowsErrFile(30);
        // With no parsed rows yet the result is 0; the total of 10 plays no part here.
        assertEquals(0, conf.getErrFileProgress());
        conf.setResolveRows(120);
        // 30 of 120 parsed rows is 25.
        assertEquals(25, conf.getErrFileProgress());
        conf.setResolveRows(30);
        // 30 of 30 is 100, with no 99 hold as in the import progress.
        assertEquals(100, conf.getErrFileProgress());
        conf.setDealRowsErrFile(0);
        conf.setDealEnd(true);
        // After the end flag the result is 100 even with nothing written.
        assertEquals(100, conf.getErrFileProgress());
    }
}
