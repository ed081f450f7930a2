package kd.swc.hpdi.formplugin.web.basedata.cloudcolla;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;

class PayRollActGrpFieldMapEditTest {
    @BeforeEach
    void setUp() {
        CollaRuleTestData.load();
    }

    @Test
    void mapTreeGetsTheDefaultPlanOfTheSubscribersApiAndSearchWrapsAround() {
        FormView rule = CollaRuleTestData.newSalaryRule();
        TreeView tree = rule.getControl("fieldmaptree");
        assertEquals(1, tree.getNodes().size());
        assertEquals("建薪资档案", tree.getNodes().get(0).getText());

        ((Tab) rule.getControl("tabap")).select("fieldmaptabpageap");
        DynamicObject view = rule.getModel().getEntryEntity("fieldmapviewentryentity").get(0);
        assertEquals(6001L, view.getLong("fieldmapview.id"));

        Search search = rule.getControl("fieldmapsearch");
        search.enter("薪资");
        assertEquals(tree.getNodes().get(0).getId(), tree.getTreeState().getFocusNodeId());
        search.enter("薪资");
        assertTrue(CollaRuleTestData.shown("tip: 没有更多搜索结果。"));
    }

    @Test
    void noPlanWithoutTheSubscribersApi() {
        FormView rule = CollaRuleTestData.open("hpdi_collarulesal", null);
        rule.getModel().setValue("payrollactgtpl", 3001L);
        ((Tab) rule.getControl("tabap")).select("fieldmaptabpageap");
        assertEquals(0, rule.getModel().getEntryRowCount("fieldmapviewentryentity"));
    }
}
