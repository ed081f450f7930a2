/*
 * Tests the person-range editor reached from a task-rule row. Clicking verrangestr requires a
 * scene, then opens hpdi_verrange on top of the Host stack. OK with a condition writes a readable
 * summary back to the row, and saving turns that summary into a policy and a rule design. A second
 * test copies a saved rule and checks that the copy gets its own policy and rule design while the
 * source's ids stay the same.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.hr.ruleengine.controls.RuleCondition;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class PersonRangeEditTest {
    @BeforeEach
    void setUp() {
        BasedataTestData.load();
    }

    @Test
    void aRangeSetInTheEditorIsShownOnTheRowAndSavedAsARule() {
        FormView rule = BasedataTestData.open("hpdi_taskrule", 1001L);
        // Manual verify must be ticked on row 0 before the range cell is used.
        rule.getModel().setValue("ismanualverify", Boolean.TRUE, 0);
        rule.getControl("verrangestr").click();
        // With no scene chosen, the click only shows a tip and opens nothing.
        assertTrue(BasedataTestData.shown("tip: 请先选择“场景”。"));
        rule.getModel().setValue("scene", 1101L);
        rule.getControl("verrangestr").click();
        FormView range = Host.get().top();
        assertEquals("hpdi_verrange", range.getMeta().getNumber());
        // The new range is expected to start with its name equal to its number.
        assertEquals(range.getModel().getValue("name"), range.getModel().getValue("number"));

        // OK with an empty condition shows a tip, and the range form stays on top instead of
        // closing.
        range.getControl("tbmain").itemClick("bar_ok", "bar_ok");
        assertTrue(BasedataTestData.shown("tip: 请设置条件。"));
        assertEquals(range, Host.get().top());
        ((RuleCondition) range.getControl("rulecondition")).setValueAndUpdateControl(
                "{\"conditionList\":[{\"param\":\"部门\",\"operators\":\"==\",\"value\":\"研发部\"}]}");
        range.getControl("tbmain").itemClick("bar_ok", "bar_ok");
        assertEquals(rule, Host.get().top());
        // The summary joins param, operator and value with single spaces, so the condition becomes
        // "部门 == 研发部".
        assertEquals("部门 == 研发部", rule.getModel().getValue("verrangestr", 0));

        rule.invokeOperation("save");
        DynamicObject saved = Store.get().loadSingle("hpdi_taskrule", 1001L);
        DynamicObject design = saved.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("ruledesign");
        assertTrue(design.getString("conditions").contains("研发部"));
        // The rule stores the policy number as well as the policy reference, and the two must
        // match.
        assertEquals(saved.getString("policynumber"), saved.getDynamicObject("policy").getString("number"));
        // a second save updates the policy and its rule in place
        rule.invokeOperation("save");
        // Only one brm_policy row should exist after two saves, which shows the first policy was
        // updated rather than added again.
        assertEquals(1, Store.get().rows("brm_policy").size());
        // The rule design id must not change between saves.
        assertEquals(design.getLong("id"), Store.get().loadSingle("hpdi_taskrule", 1001L)
                .getDynamicObjectCollection("entryentity").get(0).getLong("ruledesign.id"));
    }

    @Test
    void aCopiedRuleKeepsTheRangesAndSavesItsOwnPolicyAndRuleDesigns() {
        FormView rule = BasedataTestData.open("hpdi_taskrule", 1001L);
        rule.getModel().setValue("scene", 1101L);
        rule.getModel().setValue("ismanualverify", Boolean.TRUE, 0);
        rule.getControl("verrangestr").click();
        FormView range = Host.get().top();
        ((RuleCondition) range.getControl("rulecondition")).setValueAndUpdateControl(
                "{\"conditionList\":[{\"param\":\"职级\",\"operators\":\">=\",\"value\":\"P7\"}]}");
        range.getControl("tbmain").itemClick("bar_ok", "bar_ok");
        rule.invokeOperation("save");
        DynamicObject source = Store.get().loadSingle("hpdi_taskrule", 1001L);

        rule.invokeOperation("copy");
        FormView copy = Host.get().top();
        assertEquals(OperationStatus.ADDNEW, copy.getFormShowParameter().getStatus());
        // The copy opens as a new record with policy and rule design cleared, but it keeps the
        // range summary text.
        assertNull(copy.getModel().getValue("policy"));
        assertNull(copy.getModel().getValue("ruledesign", 0));
        assertEquals("职级 >= P7", copy.getModel().getValue("verrangestr", 0));
        // A new number lets the copy be found by a QFilter after saving.
        copy.getModel().setValue("number", "TR09");
        copy.invokeOperation("save");

        DynamicObject saved = Store.get().load("hpdi_taskrule", new QFilter[]{new QFilter("number", "=", "TR09")}).get(0);
        DynamicObject design = saved.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("ruledesign");
        assertTrue(design.getString("conditions").contains("P7"));
        // Saving the copy adds a second policy.
        assertEquals(2, Store.get().rows("brm_policy").size());
        assertNotEquals(source.getLong("policy.id"), saved.getLong("policy.id"));
        assertNotEquals(source.getDynamicObjectCollection("entryentity").get(0).getLong("ruledesign.id"), design.getLong("id"));
        // The source rule is reloaded to show that saving the copy left its policy and rule-design
        // ids unchanged.
        DynamicObject reopened = Store.get().loadSingle("hpdi_taskrule", 1001L);
        assertEquals(source.getLong("policy.id"), reopened.getLong("policy.id"));
        assertEquals(source.getDynamicObjectCollection("entryentity").get(0).getLong("ruledesign.id"),
                reopened.getDynamicObjectCollection("entryentity").get(0).getLong("ruledesign.id"));
        copy.invokeOperation("audit");
        // Auditing the copy should ask whether to replace the audited and enabled orchestration
        // that already exists for the same organisation and event.
        assertTrue(BasedataTestData.shown("confirm: 总部下存在“员工入职事件”的已审核且可用协作任务编排数据，是否替换？"));
    }
}
