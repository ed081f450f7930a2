/*
 * Checks the compare card's default range, its bars against the current range, and the redraw
 * after the compare start moves.
 */
package kd.swc.hpdi.formplugin.web.homepage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;

/** The compare bars: the same number of days before the range, redrawn when the compare range changes. */
class BizDataErrorComparePluginTest {
    @Test
    void comparesThePreviousPeriodAndRedraws() {
        HomePageTestData.openHome("2026-11-01", "2026-11-30");
        FormView card = HomePageTestData.card("hpdi_bizdataerrcomparecard");
        // The compare range is the 30 days just before the 30-day current range.
        assertEquals("2026-10-02 2026-10-31", Host.text(card.getModel().getValue("datarange_startdate")) + " "
                + Host.text(card.getModel().getValue("datarange_enddate")));
        assertEquals("[对比(#40A9FF): [2, 0, 0, 0, 0], 当前(#45DAD1): [1, 1, 1, 1, 2]]", card.getControlState("histogramchartap", "series").toString());

        card.getModel().setValue("datarange_startdate", "2026-11-01");
        // Only the compare bars change; the current bars keep their values.
        assertEquals("[对比(#40A9FF): [0, 0, 0, 0, 0], 当前(#45DAD1): [1, 1, 1, 1, 2]]", card.getControlState("histogramchartap", "series").toString());
    }
}
