/*
 * Tests the field rule form on stored rule 8001. The picker lists four fields and needs a ticked
 * row. A picked field sets fieldkey and entrytype, then asks before clearing the rule rows, and
 * Cancel restores the old field. Save needs a rule row or the default result switched on with a
 * non-blank value, which is then stored in the policy. Repeated saves keep stored rule 9101, and
 * with code rule 7001 gone the add-rule button only shows a tip.
 */
package kd.swc.hpdi.formplugin.web.basedata.fieldrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.hr.ruleengine.controls.RuleControl;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.swc.hpdi.formplugin.web.basedata.cloudcolla.CollaRuleTestData;

class FieldRuleEditTest {
    @BeforeEach
    void setUp() {
        CollaRuleTestData.load();
    }

    @Test
    void pickedFieldClearsTheRulesAndTheDefaultIsSavedAsPolicy() {
        FormView fieldRule = CollaRuleTestData.open("hpdi_fieldrule", 8001L);
        fieldRule.getControl("showfieldname").click();
        FormView picker = Host.get().top();
        assertEquals(4, picker.getModel().getEntryRowCount("entryentity"));
        picker.getControl("btnok").click();
        // OK with nothing ticked gives a tip, and the picker stays open for the next click.
        assertTrue(CollaRuleTestData.shown("tip: 请选择要操作的数据。"));

        ((AbstractGrid) picker.getControl("entryentity")).selectRows(new int[]{3, 1});
        picker.getControl("btnok").click();
        assertEquals("effectdate", fieldRule.getModel().getValue("fieldkey"));
        assertEquals("2", fieldRule.getModel().getValue("entrytype"));
        // The field change asks before clearing, and Yes empties the rule rows.
        Host.get().answer(MessageBoxResult.Yes);
        assertEquals(0, fieldRule.getModel().getEntryRowCount("entryrulelist"));

        fieldRule.invokeOperation("save");
        // No rule rows are left and the default is off, so save is refused.
        assertTrue(CollaRuleTestData.shown("tip: 请至少设置一条规则或开启“默认结果”。"));

        fieldRule.getModel().setValue("retrundefault", true);
        fieldRule.invokeOperation("save");
        assertTrue(CollaRuleTestData.shown("请填写“默认结果”的值。"));
        RuleControl defaultResult = fieldRule.getControl("defaultresultap");
        // A value of one space still counts as unfilled, so the check ignores blank values.
        defaultResult.setValueAndUpdateControl("{\"resultList\":[{\"param\":\"hsas_salaryfile_effectdate\",\"operators\":\"==\",\"value\":\" \"}]}");
        fieldRule.invokeOperation("save");
        assertTrue(CollaRuleTestData.shown("请填写“默认结果”的值。"));
        defaultResult.setValueAndUpdateControl(
                "{\"resultList\":[{\"param\":\"hsas_salaryfile_effectdate\",\"operators\":\"==\",\"value\":\"2024-01-01\"}]}");
        fieldRule.invokeOperation("save");
        DynamicObject saved = Store.get().loadSingle("hpdi_fieldrule", 8001L);
        assertEquals("effectdate", saved.getString("fieldkey"));
        // The default lands in the stored policy as the isdefaultresult flag and in the results
        // JSON.
        assertTrue(saved.getBoolean("policy.isdefaultresult"));
        assertTrue(saved.getString("policy.results").contains("2024-01-01"));
    }

    @Test
    void cancellingTheFieldChangeKeepsTheWholeOldField() {
        FormView fieldRule = CollaRuleTestData.open("hpdi_fieldrule", 8001L);
        fieldRule.getControl("showfieldname").click();
        FormView picker = Host.get().top();
        ((AbstractGrid) picker.getControl("entryentity")).selectRows(new int[]{3});
        picker.getControl("btnok").click();
        Host.get().answer(MessageBoxResult.Cancel);
        // Cancel brings back the field's display name, key, entry type, trigger activity and rule
        // row, not only the key.
        assertEquals("薪资核算组", fieldRule.getModel().getValue("showfieldname"));
        assertEquals("payrollgroup", fieldRule.getModel().getValue("fieldkey"));
        assertEquals("1", fieldRule.getModel().getValue("entrytype"));
        assertEquals(2002L, ((DynamicObject) fieldRule.getModel().getValue("triggercolla")).getLong("id"));
        assertEquals(1, fieldRule.getModel().getEntryRowCount("entryrulelist"));
    }

    @Test
    void savingAgainKeepsTheStoredRules() {
        FormView fieldRule = CollaRuleTestData.open("hpdi_fieldrule", 8001L);
        fieldRule.invokeOperation("save");
        // Two saves in a row still leave one RULE0100 under its stored id 9101, so saving updates
        // the rule instead of adding a copy.
        fieldRule.invokeOperation("save");
        List<DynamicObject> rules = Store.get().load("brm_ruledesign", new QFilter[]{new QFilter("number", "=", "RULE0100")});
        assertEquals(1, rules.size());
        assertEquals(9101L, rules.get(0).getLong("id"));
    }

    @Test
    void noCodeRuleForRulesShowsTheTip() {
        // Removes code rule 7001, leaving rule numbers without a code rule.
        Store.get().delete("bos_coderule", java.util.Arrays.asList(7001L));
        FormView fieldRule = CollaRuleTestData.open("hpdi_fieldrule", 8001L);
        fieldRule.getControl("ruletoolbar").itemClick("baraddrule", "baraddrule");
        assertTrue(CollaRuleTestData.shown("规则信息无可用的编码规则"));
        // No designer opens, and the field rule stays on top.
        assertEquals(fieldRule, Host.get().top());
    }
}
