/*
 * Tests the rule designer opened from field rule 8001. A new rule is numbered RULE0002 on opening,
 * and confirming without a condition keeps the designer open with a tip. A complete rule adds a
 * second row whose condition and result are shown as text. Opening the stored RULE0100 from its
 * number link and confirming replaces that row.
 */
package kd.swc.hpdi.formplugin.web.basedata.cloudcolla;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.ext.hr.ruleengine.controls.RuleControl;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;

class PayRollActRuleDesignEditTest {
    private static final String CONDITION = "{\"conditionList\":[{\"param\":\"org\",\"displayParam\":\"组织\",\"operators\":\"==\",\"value\":\"200\",\"displayValue\":\"华南公司\"},"
            + "{\"param\":\"org\",\"operators\":\"!=\",\"value\":\"300\"}]}";
    private static final String RESULT = "{\"resultList\":[{\"param\":\"g\",\"displayParam\":\"薪资核算组\",\"operators\":\"==\",\"value\":\"12\",\"displayValue\":\"华南核算组\"}]}";

    @BeforeEach
    void setUp() {
        CollaRuleTestData.load();
    }

    @Test
    void confirmedRuleReachesTheFieldRuleAndAnIncompleteOneStaysOpen() {
        FormView fieldRule = CollaRuleTestData.open("hpdi_fieldrule", 8001L);
        fieldRule.getControl("ruletoolbar").itemClick("baraddrule", "baraddrule");
        FormView designer = Host.get().top();
        assertEquals("RULE0002", designer.getModel().getValue("number"));

        ((RuleControl) designer.getControl("ruleresultap")).setValueAndUpdateControl(RESULT);
        // A result alone is not enough: confirm needs a condition too.
        designer.getControl("tbmain").itemClick("barconfirm", "barconfirm");
        assertTrue(CollaRuleTestData.shown("tip: 请设置条件。"));
        assertEquals(designer, Host.get().top());

        ((RuleControl) designer.getControl("ruleconditionap")).setValueAndUpdateControl(CONDITION);
        designer.getModel().setValue("name", "华南规则");
        designer.getControl("tbmain").itemClick("barconfirm", "barconfirm");
        assertEquals(fieldRule, Host.get().top());
        // The row already on rule 8001 stays first, and the new rule goes to index 1.
        assertEquals(2, fieldRule.getModel().getEntryRowCount("entryrulelist"));
        // Conditions are joined with "; ", each written as name, operator and value.
        assertEquals("组织 == 华南公司; org != 300", fieldRule.getModel().getValue("filterconditionstr", 1));
        assertEquals("薪资核算组 == 华南核算组", fieldRule.getModel().getValue("filterresultstr", 1));
    }

    @Test
    void editingAListedRuleReplacesItsRow() {
        FormView fieldRule = CollaRuleTestData.open("hpdi_fieldrule", 8001L);
        ((kd.bos.form.control.EntryGrid) fieldRule.getControl("entryrulelist")).hyperLinkClick("rulenumber", 0);
        FormView designer = Host.get().top();
        assertEquals("RULE0100", designer.getModel().getValue("number"));
        ((RuleControl) designer.getControl("ruleconditionap")).setValueAndUpdateControl(CONDITION);
        designer.getControl("tbmain").itemClick("barconfirm", "barconfirm");
        // The row count stays one: an edited rule replaces its row instead of adding one.
        assertEquals(1, fieldRule.getModel().getEntryRowCount("entryrulelist"));
        assertEquals("组织 == 华南公司; org != 300", fieldRule.getModel().getValue("filterconditionstr", 0));
    }
}
