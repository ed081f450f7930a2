/*
 * Tests the field-rule tree of the salary collaboration rule. Clicking a field node opens
 * hpdi_policyconfig for it, and a new setting made there is saved with the rule as a separate
 * hpdi_fieldrule record whose name starts with the rule and field names. Reopening and saving
 * unchanged keeps one record with the same policy. A default switched on without a value stops
 * both the save and leaving the field in the tree; the save's message names the activity, entity,
 * field and default.
 */
package kd.swc.hpdi.formplugin.web.basedata.cloudcolla;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.hr.ruleengine.controls.RuleControl;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class PayRollActGrpFieldRuleEditTest {
    private static final String GROUP_NODE = "L4|04|1001|2002|hsas_salaryfile|payrollgroup|false";
    private static final String DATE_NODE = "L3|03|1001|2002|hsas_salaryfile|effectdate|false";
    /**
     * Node ids are pipe-joined, and this one has empty field-key parts, unlike the two field nodes
     * above.
     */
    private static final String KEY_FIELDS_NODE = "L3|05|1001|2002|hsas_salaryfile||";

    @BeforeEach
    void setUp() {
        CollaRuleTestData.load();
    }

    @Test
    void fieldPolicyPageIsSavedAsFieldRuleOfTheGroup() {
        FormView rule = CollaRuleTestData.newSalaryRule();
        TreeView tree = rule.getControl("fieldruletree");
        assertEquals(16, countNodes(tree));
        // a group of fields is no field: it opens no policy page
        tree.click(KEY_FIELDS_NODE);
        assertEquals(rule, Host.get().top());
        tree.click(GROUP_NODE);
        FormView page = Host.get().top();
        assertEquals("hpdi_policyconfig", page.getMeta().getNumber());
        // The fieldrule field on the page is not required here.
        assertEquals(false, page.getControlState("fieldrule", "mustinput"));
        // A second click on the node already open keeps the same page instead of opening another.
        tree.click(GROUP_NODE);
        assertEquals(page, Host.get().top());

        page.getModel().setValue("settype", "new");
        page.getModel().setValue("retrundefault", true);
        ((RuleControl) page.getControl("defaultresultap")).setValueAndUpdateControl(
                "{\"resultList\":[{\"param\":\"p\",\"operators\":\"==\",\"value\":\"11\",\"displayValue\":\"华东核算组\"}]}");
        rule.invokeOperation("save");

        List<DynamicObject> saved = Store.get().load("hpdi_fieldrule", new QFilter[]{new QFilter("fieldkey", "=", "payrollgroup"),
            new QFilter("id", "!=", 8001L)});
        assertEquals(1, saved.size());
        assertTrue(saved.get(0).getString("name").startsWith("入职协作规则-薪资核算组-"));
        // The triggercolla 2002 matches the fourth part of the clicked node's id.
        assertEquals(2002L, saved.get(0).getLong("triggercolla.id"));
        // The policy's results are stored as JSON, and fastjson reads the first result's value
        // back.
        assertEquals("11", com.alibaba.fastjson.JSON.parseObject(saved.get(0).getString("policy.results"))
                .getJSONArray("resultList").getJSONObject(0).getString("value"));

        // reopened, the field's page refers to the saved field rule, which an unchanged save keeps
        FormView reopened = CollaRuleTestData.open("hpdi_collarulesal", (Long) rule.getModel().getDataEntity().getPkValue());
        ((TreeView) reopened.getControl("fieldruletree")).click(GROUP_NODE);
        reopened.invokeOperation("save");
        List<DynamicObject> again = Store.get().load("hpdi_fieldrule", new QFilter[]{new QFilter("fieldkey", "=", "payrollgroup"),
            new QFilter("id", "!=", 8001L)});
        assertEquals(1, again.size());
        // An equal policy name shows the second save reused the stored policy rather than writing
        // a new one.
        assertEquals(saved.get(0).getString("policy.name"), again.get(0).getString("policy.name"));
    }

    @Test
    void saveWithADefaultWithoutValueFailsWithTheMessage() {
        FormView rule = CollaRuleTestData.newSalaryRule();
        ((TreeView) rule.getControl("fieldruletree")).click(DATE_NODE);
        Host.get().top().getModel().setValue("settype", "new");
        Host.get().top().getModel().setValue("retrundefault", true);
        // Clears earlier messages so the check below only sees what the save reports.
        Host.get().takeJournal();
        assertFalse(rule.invokeOperation("save").isSuccess());
        assertTrue(CollaRuleTestData.shown("error: 请按要求填写字段取值设置中“建薪资档案”的“薪资档案”的“生效日期”的“默认值”字段。"));
        // The failed save left no rule under this name in the store.
        assertEquals(0, Store.get().load("hpdi_collarulesal", new QFilter[]{new QFilter("name", "=", "入职协作规则")}).size());
    }

    @Test
    void leavingAFieldIsRefusedWhileItsDefaultIsOnWithoutValue() {
        FormView rule = CollaRuleTestData.newSalaryRule();
        TreeView tree = rule.getControl("fieldruletree");
        // a field left on an existing field rule has no policy of its own
        tree.click(GROUP_NODE);
        tree.click(DATE_NODE);
        FormView page = Host.get().top();
        page.getModel().setValue("settype", "new");
        page.getModel().setValue("retrundefault", true);
        Host.get().takeJournal();
        // Leaving the date field while its default is on and empty is refused with the message,
        // and focus stays on it.
        tree.click(GROUP_NODE);
        assertTrue(CollaRuleTestData.shown("“建薪资档案”的“薪资档案”的“生效日期”的“默认值”"));
        assertEquals(DATE_NODE, tree.getTreeState().getFocusNodeId());
        page.getModel().setValue("retrundefault", false);
        // With the default off, the same click moves the focus.
        tree.click(GROUP_NODE);
        assertEquals(GROUP_NODE, tree.getTreeState().getFocusNodeId());
    }

    private static int countNodes(TreeView tree) {
        return kd.swc.hpdi.business.cloudcolla.PayRollActGrpHelper.getAllTreeNodes(tree.getNodes()).size();
    }
}
