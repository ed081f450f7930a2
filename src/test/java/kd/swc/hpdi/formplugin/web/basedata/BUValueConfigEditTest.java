/*
 * Opens saved record 1701 of hpdi_buvalueconfig and checks the API path each entry row shows.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;

class BUValueConfigEditTest {
    @Test
    void eachRowShowsItsApiPath() {
        BasedataTestData.load();
        FormView view = BasedataTestData.open("hpdi_buvalueconfig", 1701L);
        assertEquals("401.hrpi_person.name", view.getModel().getValue("api_select", 0));
        // A path segment may be empty, as the two dots show.
        assertEquals("402..position", view.getModel().getValue("api_select", 1));
    }
}
