/*
 * Tests that the dynamic entry form builds its grid from two caller parameters: fieldParamMaps, a
 * JSON array that describes the columns, and entryData, a JSON array of rows. Each test opens
 * hpdi_dynamicentry through BasedataTestData with those parameters and reads the resulting model
 * and control state. Column keys are given in mixed or lower case and row data keys in upper case,
 * yet both are expected under lower-case field keys.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;

class DynamicEntryEditTest {
    @BeforeEach
    void setUp() {
        BasedataTestData.load();
    }

    @Test
    void twoColumnsAndThreeRowsFromTheCaller() {
        Map<String, Object> params = new HashMap<>();
        // Name is written with a capital letter but is read back as "name", and isFixed is the
        // string "1" rather than a boolean.
        params.put("fieldParamMaps", "[{\"key\":\"Name\",\"dataType\":\"TEXT\"},{\"key\":\"amt\",\"dataType\":\"AMOUNT\",\"isFixed\":\"1\"}]");
        // The first row has an extra key XX with no matching column, and a renderColor map that
        // colours only its NAME cell.
        params.put("entryData", "[{\"data\":{\"NAME\":\"Tom\",\"AMT\":100,\"XX\":1},\"renderColor\":{\"NAME\":\"#FF0000\"}},"
                + "{\"data\":{\"NAME\":\"Ann\",\"AMT\":200}},{\"data\":{\"NAME\":\"Bob\",\"AMT\":300}}]");
        FormView view = BasedataTestData.openDynamic("hpdi_dynamicentry", params);
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("Ann", view.getModel().getValue("name", 1));
        // compareTo is used so that 300 matches whatever scale the amount field keeps, for example
        // 300.00.
        assertEquals(0, new java.math.BigDecimal("300").compareTo((java.math.BigDecimal) view.getModel().getValue("amt", 2)));
        assertFalse(view.getModel().getEntryRowEntity("entryentity", 0).containsProperty("xx"));
        // A renderColor entry becomes the forecolor state of a single cell, keyed as
        // entry#row.field.
        assertEquals("#FF0000", view.getControlState("entryentity#0.name", "forecolor"));
        assertEquals(Boolean.TRUE, view.getControlState("amt", "isFixed"));
    }

    @Test
    void comboCheckBoxAndHiddenColumns() {
        Map<String, Object> params = new HashMap<>();
        // A COMBO column brings its own key/value pairs, and isHidden "1" should turn into the
        // column's hidden state.
        params.put("fieldParamMaps", "[{\"key\":\"state\",\"dataType\":\"COMBO\",\"pairs\":[{\"key\":\"1\",\"value\":\"在职\"}]},"
                + "{\"key\":\"paid\",\"dataType\":\"BOOLEAN\"},{\"key\":\"memo\",\"dataType\":\"TEXT\",\"isHidden\":\"1\"}]");
        params.put("entryData", "[{\"data\":{\"STATE\":\"1\",\"PAID\":true}}]");
        FormView view = BasedataTestData.openDynamic("hpdi_dynamicentry", params);
        assertEquals("1", view.getModel().getValue("state", 0));
        assertEquals(Boolean.TRUE, view.getModel().getValue("paid", 0));
        assertEquals(Boolean.TRUE, view.getControlState("memo", "hidden"));
    }

    @Test
    void withoutColumnsNothingIsAdded() {
        // With no parameters, no rows and no name property are expected, so columns come only from
        // fieldParamMaps.
        FormView view = BasedataTestData.openDynamic("hpdi_dynamicentry", Collections.emptyMap());
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
        assertFalse(view.getModel().getEntryEntity("entryentity").getDynamicObjectType().getProperties().containsKey("name"));
    }
}
