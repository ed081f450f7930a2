/*
 * Checks that the top-error card ranks templates by error count and hides unused panels, and that
 * a start after the end swaps the data panel for the no-data panel.
 */
package kd.swc.hpdi.formplugin.web.homepage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;

/** The top error templates: most errors first, unused panels hidden; no data for a range ending before its start. */
class BizDataErroItemGroupTopPluginTest {
    @Test
    void ranksTemplatesByErrorsAndShowsNoDataForAnInvalidRange() {
        FormView home = HomePageTestData.openHome("2026-11-01", "2026-11-30");
        FormView card = HomePageTestData.card("hpdi_bizdataerrtopcard");
        assertEquals("考勤数据 2 绩效数据 1", HomePageTestData.texts(card, "itemgroupname0", "itemgroupnumber0", "itemgroupname1",
                "itemgroupnumber1"));
        // Only two templates have errors, so the third panel stays hidden.
        assertEquals(false, card.getControlState("panel2", "visible"));

        // The new start falls after the range end, which the card shows as no data.
        home.getModel().setValue("datarange_startdate", "2026-12-01");
        card = HomePageTestData.card("hpdi_bizdataerrtopcard");
        assertEquals(true, card.getControlState("nodatapanel", "visible"));
        assertEquals(false, card.getControlState("datapanel", "visible"));
    }
}
