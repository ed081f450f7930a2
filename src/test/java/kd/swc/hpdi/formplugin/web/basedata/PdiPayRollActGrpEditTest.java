/*
 * Tests preset flags across three forms opened from BasedataTestData fixtures: payroll actions, an
 * action-group template and an action group. Each form is expected to fill its preset flags while
 * loading without marking the model as changed.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;

class PdiPayRollActGrpEditTest {
    @BeforeEach
    void setUp() {
        BasedataTestData.load();
    }

    @Test
    void presetActionsAreFlaggedAndTheTemplateLocksMustExecuteRows() {
        FormView act = BasedataTestData.open("hpdi_payrollact", 501L);
        // Action row 0 is expected to be preset and row 1 not, so the flag is set per row.
        assertEquals(Boolean.TRUE, act.getModel().getValue("istriggercollasyspreset", 0));
        assertEquals(Boolean.FALSE, act.getModel().getValue("istriggercollasyspreset", 1));
        assertFalse(act.getModel().getDataChanged());

        FormView tpl = BasedataTestData.open("hpdi_payrollactgtpl", 601L);
        assertEquals("1", tpl.getModel().getValue("ispayrollactsyspreset", 0));
        // Filling ispayrollactsyspreset while loading must not make the form dirty.
        assertFalse(tpl.getModel().getDataChanged());

        FormView group = BasedataTestData.open("hpdi_payrollactg", 1402L);
        assertEquals(Boolean.TRUE, group.getModel().getValue("ismustexecute", 0));
        assertEquals("1", group.getModel().getValue("ispayrollactsyspreset", 0));
        // A row that is not preset holds an empty string rather than "0" or null.
        assertEquals("", group.getModel().getValue("ispayrollactsyspreset", 1));
        // The isexecute cell is locked only on the must-execute preset row; the other row stays
        // editable.
        assertEquals(Boolean.FALSE, group.getControlState("isexecute#0", "enable"));
        assertEquals(Boolean.TRUE, group.getControlState("isexecute#1", "enable"));
    }
}
