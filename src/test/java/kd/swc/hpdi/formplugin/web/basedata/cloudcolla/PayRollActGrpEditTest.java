/*
 * Exercises the salary collaboration rule form through the host. The precondition designer refuses
 * to open before a scene is set, and template 3001 then fills two activity rows, the first locked
 * as must-execute. A confirmed condition is written back as text into the current row and saved as
 * that row's ruledesign, while deletion skips the must-execute row. Confirm dialogs on control
 * strategy and scene keep the old value on Cancel.
 */
package kd.swc.hpdi.formplugin.web.basedata.cloudcolla;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;

class PayRollActGrpEditTest {
    @BeforeEach
    void setUp() {
        CollaRuleTestData.load();
    }

    @Test
    void templateFillsActivitiesAndPreconditionIsSavedWithTheRule() {
        FormView rule = CollaRuleTestData.open("hpdi_collarulesal", null);
        // With no scene yet the click only shows an error, so the rule stays the top form and no
        // designer opens.
        rule.getControl("ruledesignstr").click();
        assertTrue(CollaRuleTestData.shown("error: 请选择场景。"));
        assertEquals("hpdi_collarulesal", Host.get().top().getMeta().getNumber());

        rule = CollaRuleTestData.newSalaryRule();
        assertEquals(2, rule.getModel().getEntryRowCount("entryentity"));
        // Row 0 comes from the template as a system preset, so its isexecute cell cannot be
        // changed.
        assertEquals(Boolean.FALSE, rule.getControlState("isexecute#0", "enable"));
        assertEquals("1", rule.getModel().getValue("ispayrollactsyspreset", 0));

        rule.getControl("ruledesignstr").click();
        FormView designer = Host.get().top();
        designer.getControl("ruleconditionap");
        ((kd.bos.ext.hr.ruleengine.controls.RuleCondition) designer.getControl("ruleconditionap")).setValueAndUpdateControl(
                "{\"conditionList\":[{\"param\":\"org\",\"displayParam\":\"组织\",\"operators\":\"==\",\"value\":\"100\",\"displayValue\":\"华东公司\"}]}");
        designer.getControl("tbmain").itemClick("barconfirm", "barconfirm");
        // The designer writes into whichever row is current when confirm is pressed, and that
        // index is kept to read the same row back after the save.
        int row = rule.getModel().getEntryCurrentRowIndex("entryentity");
        assertEquals("组织 == 华东公司", rule.getModel().getValue("ruledesignstr", row));

        rule.getModel().setValue("ctrlstrategy", "5");
        // Going from 5 to 7 asks for confirmation, and Cancel puts 5 back.
        rule.getModel().setValue("ctrlstrategy", "7");
        assertTrue(Host.get().hasConfirm());
        Host.get().answer(MessageBoxResult.Cancel);
        assertEquals("5", rule.getModel().getValue("ctrlstrategy"));

        rule.invokeOperation("save");
        DynamicObject saved = kd.bos.standin.Store.get().loadSingle("hpdi_collarulesal",
                (Long) rule.getModel().getDataEntity().getPkValue());
        DynamicObject preRule = saved.getDynamicObjectCollection("entryentity").get(row).getDynamicObject("ruledesign");
        assertEquals(saved.getString("policy.number"), saved.getDynamicObject("policy").getString("number"));
        assertFalse(preRule.getString("conditions").isEmpty());
    }

    @Test
    void deleteEntryDeletesTheTickedRowsButNotAMustExecuteOne() {
        FormView rule = CollaRuleTestData.newSalaryRule();
        EntryGrid grid = rule.getControl("entryentity");
        // Only row 0, the must-execute activity, is ticked, so deletion is refused with a tip.
        grid.selectRows(0);
        rule.invokeOperation("deleteentry");
        assertTrue(CollaRuleTestData.shown("tip: 协作活动“建薪资档案”必须执行，不可删除。"));
        // Row 0 is clicked but only row 1 is ticked, so deletion removes row 1 alone and leaves
        // activity 1001.
        grid.rowClick(0);
        grid.selectRows(1);
        rule.invokeOperation("deleteentry");
        assertEquals(1, rule.getModel().getEntryRowCount("entryentity"));
        assertEquals(1001L, rule.getModel().getEntryRowEntity("entryentity", 0).getLong("payrollact.id"));
    }

    @Test
    void changingTheSceneAsksAndCancelKeepsTheOldOne() {
        FormView rule = CollaRuleTestData.newSalaryRule();
        rule.getModel().setValue("scene", 4002L);
        assertTrue(Host.get().hasConfirm());
        Host.get().answer(MessageBoxResult.Cancel);
        assertEquals(4001L, rule.getModel().getDataEntity().getLong("scene.id"));
    }
}
