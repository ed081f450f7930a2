/*
 * Tests the field map tab of the salary collaboration rule. Selecting the tab fills the view entry
 * with the activity's default mapping plan, but only when a message subscriber is set. A search in
 * the map tree moves its focus and reports when no further match remains. Moving a view row down
 * or deleting several rows is saved back into the first activity's sub-entry plans in the new
 * order, and the tests check this by reading the stored rule rather than the form.
 */
package kd.swc.hpdi.formplugin.web.basedata.cloudcolla;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;

class PayRollActGrpFieldMapEditTest {
    @BeforeEach
    void setUp() {
        CollaRuleTestData.load();
    }

    /** A stored salary collaboration rule, opened on its field map tab. */
    private static FormView openOnTheMapTab(long id) {
        FormView rule = CollaRuleTestData.open("hpdi_collarulesal", id);
        ((Tab) rule.getControl("tabap")).select("fieldmaptabpageap");
        return rule;
    }

    /** The stored mapping plans of the rule's first activity. */
    private static DynamicObjectCollection storedPlans(long id) {
        // Only entry row 0 is read, so the helper fits rules whose plans sit on the first
        // activity, as both stored rules here do.
        return Store.get().loadSingle("hpdi_collarulesal", id)
                .getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("subentryentity");
    }

    @Test
    void mapTreeGetsTheDefaultPlanOfTheSubscribersApiAndSearchWrapsAround() {
        FormView rule = CollaRuleTestData.newSalaryRule();
        TreeView tree = rule.getControl("fieldmaptree");
        // The tree has a single top node, titled with the activity name.
        assertEquals(1, tree.getNodes().size());
        assertEquals("建薪资档案", tree.getNodes().get(0).getText());

        ((Tab) rule.getControl("tabap")).select("fieldmaptabpageap");
        DynamicObject view = rule.getModel().getEntryEntity("fieldmapviewentryentity").get(0);
        // 6001 is the default plan the view entry picks up, and the stored rules below list it
        // first too.
        assertEquals(6001L, view.getLong("fieldmapview.id"));

        Search search = rule.getControl("fieldmapsearch");
        search.enter("薪资");
        // The first search focuses the first top node; repeating the same text finds nothing
        // further and gives the tip.
        assertEquals(tree.getNodes().get(0).getId(), tree.getTreeState().getFocusNodeId());
        search.enter("薪资");
        assertTrue(CollaRuleTestData.shown("tip: 没有更多搜索结果。"));
    }

    @Test
    void noPlanWithoutTheSubscribersApi() {
        FormView rule = CollaRuleTestData.open("hpdi_collarulesal", null);
        // Only the template is set, with no message subscriber, so the tab shows no plan.
        rule.getModel().setValue("payrollactgtpl", 3001L);
        ((Tab) rule.getControl("tabap")).select("fieldmaptabpageap");
        assertEquals(0, rule.getModel().getEntryRowCount("fieldmapviewentryentity"));
    }

    @Test
    void aMapRowMovedDownIsSavedInItsNewPlace() {
        // Adds plan 6702 for activity 1001 and rule 7901, whose first activity lists plans 6001
        // then 6702, each with one mapping object.
        Store.get().loadJson("{\"hsbs_fieldmap\": [{\"id\": 6702, \"number\": \"FM077\", \"name\": \"备用映射\", \"payrollact\": 1001}],"
                + " \"hpdi_collarulesal\": [{\"id\": 7901, \"number\": \"CR-SAL-77\", \"name\": \"转正协作规则\", \"createorg\": 100,"
                + " \"scene\": 4001, \"payrollactgtpl\": 3001, \"msgsubscriber\": 5101, \"entryentity\": [{\"payrollact\": 1001,"
                + " \"executeseq\": 1, \"subentryentity\": [{\"actgfieldmapobj\": [\"hsas_salaryfile\"], \"fieldmap\": 6001},"
                + " {\"actgfieldmapobj\": [\"hsas_salaryfile\"], \"fieldmap\": 6702}]}]}]}");
        FormView rule = openOnTheMapTab(7901L);
        rule.getModel().setEntryCurrentRowIndex("fieldmapviewentryentity", 0);
        // Row 0 holds 6001, so moving it down gives the order 6702, 6001.
        rule.invokeOperation("moveentrydown_fieldmap");
        rule.invokeOperation("save");

        DynamicObjectCollection plans = storedPlans(7901L);
        assertEquals(6702L, plans.get(0).getLong("fieldmap.id"));
        assertEquals(6001L, plans.get(1).getLong("fieldmap.id"));
        // The moved plan keeps its one mapping object, so the move carries the plan's other fields
        // along.
        assertEquals(1, plans.get(1).getDynamicObjectCollection("actgfieldmapobj").size());
    }

    @Test
    void twoMapRowsDeletedAtOnceLeaveTheThirdPlan() {
        // This time there are three plans, 6001, 6702 and 6703, none with mapping objects.
        Store.get().loadJson("{\"hsbs_fieldmap\": [{\"id\": 6702, \"number\": \"FM077\", \"name\": \"备用映射\", \"payrollact\": 1001},"
                + " {\"id\": 6703, \"number\": \"FM078\", \"name\": \"第三映射\", \"payrollact\": 1001}],"
                + " \"hpdi_collarulesal\": [{\"id\": 7901, \"number\": \"CR-SAL-77\", \"name\": \"转正协作规则\", \"createorg\": 100,"
                + " \"scene\": 4001, \"payrollactgtpl\": 3001, \"msgsubscriber\": 5101, \"entryentity\": [{\"payrollact\": 1001,"
                + " \"executeseq\": 1, \"subentryentity\": [{\"fieldmap\": 6001}, {\"fieldmap\": 6702}, {\"fieldmap\": 6703}]}]}]}");
        FormView rule = openOnTheMapTab(7901L);
        // Both indices refer to rows before the deletion, so removing 0 and 1 together leaves only
        // 6703.
        rule.getModel().deleteEntryRows("fieldmapviewentryentity", new int[]{0, 1});
        rule.invokeOperation("save");

        DynamicObjectCollection plans = storedPlans(7901L);
        assertEquals(1, plans.size());
        assertEquals(6703L, plans.get(0).getLong("fieldmap.id"));
    }
}
