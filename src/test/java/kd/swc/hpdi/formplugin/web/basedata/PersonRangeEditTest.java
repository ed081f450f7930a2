package kd.swc.hpdi.formplugin.web.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.hr.ruleengine.controls.RuleCondition;
import kd.bos.mvc.form.FormView;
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
        rule.getModel().setValue("ismanualverify", Boolean.TRUE, 0);
        rule.getControl("verrangestr").click();
        assertTrue(BasedataTestData.shown("tip: 请先选择“场景”。"));
        rule.getModel().setValue("scene", 1101L);
        rule.getControl("verrangestr").click();
        FormView range = Host.get().top();
        assertEquals("hpdi_verrange", range.getMeta().getNumber());
        assertEquals(range.getModel().getValue("name"), range.getModel().getValue("number"));

        range.getControl("tbmain").itemClick("bar_ok", "bar_ok");
        assertTrue(BasedataTestData.shown("tip: 请设置条件。"));
        assertEquals(range, Host.get().top());
        ((RuleCondition) range.getControl("rulecondition")).setValueAndUpdateControl(
                "{\"conditionList\":[{\"param\":\"部门\",\"operators\":\"==\",\"value\":\"研发部\"}]}");
        range.getControl("tbmain").itemClick("bar_ok", "bar_ok");
        assertEquals(rule, Host.get().top());
        assertEquals("部门 == 研发部", rule.getModel().getValue("verrangestr", 0));

        rule.invokeOperation("save");
        DynamicObject saved = Store.get().loadSingle("hpdi_taskrule", 1001L);
        DynamicObject design = saved.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("ruledesign");
        assertTrue(design.getString("conditions").contains("研发部"));
        assertEquals(saved.getString("policynumber"), saved.getDynamicObject("policy").getString("number"));
        // a second save updates the policy and its rule in place
        rule.invokeOperation("save");
        assertEquals(1, Store.get().rows("brm_policy").size());
        assertEquals(design.getLong("id"), Store.get().loadSingle("hpdi_taskrule", 1001L)
                .getDynamicObjectCollection("entryentity").get(0).getLong("ruledesign.id"));
    }
}
