/*
 * Tests the task-rule (collaboration orchestration) edit form: adding and ordering rows,
 * biztype-driven rule pickers, audit and enable confirmations that replace another enabled rule,
 * subscriber changes that clear rows, and what a save keeps. storedValue reads persisted fields
 * from Store, so assertions can tell what was saved from what sits in the form model. Dialogs are
 * answered through Host, and each answer finishes the pending operation.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class TaskRuleCommonEditTest {
    @BeforeEach
    void setUp() {
        BasedataTestData.load();
    }

    /**
     * Reads the saved record, not the open form, so unsaved edits are not seen.
     */
    private static String storedValue(long id, String field) {
        return Store.get().loadSingle("hpdi_taskrule", id).getString(field);
    }

    @Test
    void twoRowsAScheduleAndAuditAsksToReplaceTheEnabledRule() {
        FormView rule = BasedataTestData.open("hpdi_taskrule", 1002L);
        // Each pass adds a row and sets the same biztype, with rule 801 on row 0 and 802 on row 1.
        for (int row = 0; row < 2; row++) {
            rule.invokeOperation("newentry");
            rule.getModel().setValue("biztype", 107010L, row);
            rule.getModel().setValue("collarule", 801L + row, row);
        }
        // The row's payroll actions are joined with "; ".
        assertEquals("定薪; 建档", rule.getModel().getValue("payrollact", 0));
        assertEquals("hsas", rule.getModel().getValue("bizappnumber", 1));
        // executeseq follows row position, so row index 1 gets 2.
        assertEquals(2, rule.getModel().getValue("executeseq", 1));
        rule.getModel().setValue("schconfig", 901L);
        rule.invokeOperation("save");
        rule.invokeOperation("audit");
        assertTrue(BasedataTestData.shown("confirm: 总部下存在“员工入职事件”的已审核且可用协作任务编排数据，是否替换？"));
        // The status stays "A" until the replace confirmation is answered.
        assertEquals("A", storedValue(1002L, "status"));
        Host.get().answer(MessageBoxResult.Yes);
        // Yes audits this rule (status "C") and disables rule 1001.
        assertEquals("C", storedValue(1002L, "status"));
        assertEquals("0", storedValue(1001L, "enable"));
        assertEquals(2, Store.get().loadSingle("hpdi_taskrule", 1002L).getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void aTaxRowPicksAndKeepsATaxRule() {
        FormView rule = BasedataTestData.open("hpdi_taskrule", 1002L);
        rule.invokeOperation("newentry");
        // biztype 107030 switches the row's rule picker to hpdi_collaruletax.
        rule.getModel().setValue("biztype", 107030L, 0);
        ((BasedataEdit) rule.getControl("collarule")).f7(0);
        ListView f7 = (ListView) Host.get().top();
        assertEquals("hpdi_collaruletax", f7.getBillFormId());
        f7.select(0);
        f7.close();
        // Choosing a tax rule fills the app name and marks the form as changed.
        assertEquals("个税", rule.getModel().getValue("bizappname", 0));
        assertTrue(rule.getModel().getDataChanged());
        rule.invokeOperation("save");
        DynamicObject row = Store.get().loadSingle("hpdi_taskrule", 1002L).getDynamicObjectCollection("entryentity").get(0);
        assertEquals("入职个税规则", row.getString("collarule.name"));
    }

    @Test
    void movingARowUpRenumbersTheRows() {
        FormView rule = BasedataTestData.open("hpdi_taskrule", 1003L);
        ((EntryGrid) rule.getControl("entryentity")).rowClick(1);
        rule.invokeOperation("moveentryup");
        // Rule 803 moves to row 0, and the sequences are renumbered so that row 1 has 2.
        assertEquals(803L, rule.getModel().getEntryRowEntity("entryentity", 0).getLong("collarule.id"));
        assertEquals(2, rule.getModel().getValue("executeseq", 1));
    }

    @Test
    void aCellEditOfTheRunnerActsOnItsRow() {
        FormView rule = BasedataTestData.open("hpdi_taskrule", 1003L);
        // Runner applies "set biztype 107030 1" to the open form. Only row 1's rule type changes,
        // and row 0 keeps rule 801.
        new kd.bos.standin.Runner().step("set biztype 107030 1");
        assertEquals(801L, rule.getModel().getEntryRowEntity("entryentity", 0).getLong("collarule.id"));
        assertEquals("hpdi_collaruletax", rule.getModel().getValue("collaruletype", 1));
    }

    @Test
    void enableYesDisablesTheOtherRuleAndDisableOfTheLastRuleWarns() {
        // Rule 1002 is saved as audited and disabled so that it can be enabled while 1001 is
        // enabled.
        DynamicObject other = Store.get().loadSingle("hpdi_taskrule", 1002L);
        other.set("status", "C");
        other.set("enable", "0");
        Store.get().save(other);
        FormView rule = BasedataTestData.open("hpdi_taskrule", 1002L);
        // Enabling asks for confirmation; Yes disables 1001 and enables 1002.
        rule.invokeOperation("enable");
        assertTrue(Host.get().hasConfirm());
        Host.get().answer(MessageBoxResult.Yes);
        assertEquals("0", storedValue(1001L, "enable"));
        assertEquals("1", storedValue(1002L, "enable"));

        // Disabling warns that the subscription can no longer use the orchestration; Cancel keeps
        // it enabled.
        rule.invokeOperation("disable");
        assertTrue(BasedataTestData.shown("禁用该协作任务编排后，对应的订阅消息将无法使用协作任务编排。是否禁用？"));
        Host.get().answer(MessageBoxResult.Cancel);
        assertEquals("1", storedValue(1002L, "enable"));
    }

    @Test
    void auditWithoutAnotherEnabledRuleAsksNothing() {
        FormView rule = BasedataTestData.open("hpdi_taskrule", 1003L);
        // No other enabled rule conflicts, so the audit runs without asking.
        rule.invokeOperation("audit");
        assertFalse(Host.get().hasConfirm());
        assertEquals("C", storedValue(1003L, "status"));
    }

    @Test
    void changingTheSubscriberOfRowsCancelKeepsThemAndYesClearsThem() {
        FormView rule = BasedataTestData.open("hpdi_taskrule", 1003L);
        // Changing the subscriber of a rule that has rows asks first. Cancel restores 202 and
        // keeps both rows, and Yes clears all rows.
        rule.getModel().setValue("msgsubscriber", 201L);
        assertTrue(BasedataTestData.shown("更改已订阅业务事件将清空协作规则设置，是否继续？"));
        Host.get().answer(MessageBoxResult.Cancel);
        assertEquals(202L, rule.getModel().getDataEntity().getLong("msgsubscriber.id"));
        assertFalse(Host.get().hasConfirm());
        assertEquals(2, rule.getModel().getEntryRowCount("entryentity"));

        rule.getModel().setValue("msgsubscriber", 201L);
        Host.get().answer(MessageBoxResult.Yes);
        assertEquals(0, rule.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void businessTypeRowDefaultsAndImmediateRun() {
        FormView rule = BasedataTestData.open("hpdi_taskrule", 1003L);
        rule.invokeOperation("newentry");
        // A new row defaults stopexecafterfail to true.
        assertEquals(Boolean.TRUE, rule.getModel().getValue("stopexecafterfail", 2));
        // biztype 107099 is not supported; it shows a tip, and once the biztype is cleared the
        // rule cell is disabled.
        rule.getModel().setValue("biztype", 107099L, 2);
        assertTrue(BasedataTestData.shown("tip: 暂不支持该业务类型，请重新选择。"));
        rule.getModel().setValue("biztype", null, 2);
        assertEquals(Boolean.FALSE, rule.getControlState("collarule#2", "enable"));
        // a row without a rule is dropped on save; an immediate rule keeps no schedule
        rule.getModel().setValue("schconfig", 901L);
        // Ticking immediately hides schconfig, and the save then stores no schedule.
        rule.getModel().setValue("immediately", Boolean.TRUE);
        assertEquals(Boolean.FALSE, rule.getControlState("schconfig", "visible"));
        rule.invokeOperation("save");
        DynamicObject saved = Store.get().loadSingle("hpdi_taskrule", 1003L);
        // The new row has no rule, so it is dropped on save and only the two original rows are
        // kept.
        assertEquals(2, saved.getDynamicObjectCollection("entryentity").size());
        assertNull(saved.get("schconfig"));
    }
}
