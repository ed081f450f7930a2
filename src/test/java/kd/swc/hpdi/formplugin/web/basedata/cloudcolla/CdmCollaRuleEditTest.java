/*
 * Checks the hpdi_collarulecdm form's guide. Under Chinese, the guide panel keeps no visibility
 * state, and its label opens hpdi_cdmruleguid as a modal child of the rule. The guide's radio
 * value picks its tab, and under English the panel is set hidden.
 */
package kd.swc.hpdi.formplugin.web.basedata.cloudcolla;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.lang.Lang;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;

class CdmCollaRuleEditTest {
    @BeforeEach
    void setUp() {
        Host.reset();
    }

    @AfterEach
    void tearDown() {
        // The test switches the shared request context to English, so Chinese is restored after
        // every test to keep later tests from inheriting it.
        RequestContext.get().setLang(Lang.zh_CN);
    }

    private static FormView openRule() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("hpdi_collarulecdm");
        return Host.get().open(p);
    }

    @Test
    void guidePanelShowsOnlyInChineseAndLabelOpensGuideWhoseRadioSwitchesTab() {
        FormView rule = openRule();
        assertNull(rule.getControlState("flexpanelap1", "visible"));

        rule.getControl("labelap").click();
        FormView guide = Host.get().top();
        assertEquals("hpdi_cdmruleguid", guide.getMeta().getNumber());
        FormShowParameter shown = guide.getFormShowParameter();
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals(rule.getPageId(), shown.getParentPageId());

        // Setting radio value 4 makes the guide activate tabpageap_4 with no click needed.
        guide.getModel().setValue("radiogroupfield", "4");
        assertEquals("tabpageap_4", guide.getControlState("tabap", "activetab"));

        RequestContext.get().setLang(Lang.en_US);
        assertEquals(Boolean.FALSE, openRule().getControlState("flexpanelap1", "visible"));
    }
}
