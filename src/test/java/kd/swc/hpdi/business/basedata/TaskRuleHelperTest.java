package kd.swc.hpdi.business.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;
import kd.swc.hpdi.common.entity.HRPolicyEntity;
import kd.swc.hpdi.common.entity.HrRuleDesignEntity;
import kd.swc.hpdi.common.entity.ResponseDTO;
import kd.swc.hpdi.formplugin.web.basedata.BasedataTestData;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

class TaskRuleHelperTest {
    private static final String FORM = "hpdi_taskrule";

    @BeforeEach
    void setUp() {
        BasedataTestData.load();
    }

    @Test
    void anotherRuleCountsOnlyWhenAuditedEnabledAndNotItself() {
        assertTrue(TaskRuleHelper.isRuleExist(100L, 201L, 1002L, FORM));
        assertFalse(TaskRuleHelper.isRuleExist(100L, 201L, 1001L, FORM));
        // 1003 of subscriber 202 is not audited
        assertFalse(TaskRuleHelper.isRuleExist(100L, 202L, 0L, FORM));
        SWCDataServiceHelper helper = new SWCDataServiceHelper(FORM);
        DynamicObject other = TaskRuleHelper.getAnotherData(helper, TaskRuleHelper.getTaskRuleById(1002L, FORM), "1");
        assertEquals(1001L, other.getLong("id"));
        assertNull(TaskRuleHelper.getAnotherData(helper, TaskRuleHelper.getTaskRuleById(1002L, FORM), "0"));
        assertNull(TaskRuleHelper.getTaskRuleById(9999L, FORM));
    }

    @Test
    void ruleTypesAndTheRowsRulesByType() {
        assertEquals("hpdi_collaruletax", TaskRuleHelper.getCollaRuleType(107030L));
        assertNull(TaskRuleHelper.getCollaRuleType(107099L));
        DynamicObject rule = Store.get().loadSingle(FORM, 1003L);
        Map<String, Map<Long, DynamicObject>> rules = TaskRuleHelper.queryCollaRuleInfo(
                rule.getDynamicObjectCollection("entryentity"), "id,name,payrollactgtpl.bizapp.number");
        assertEquals(2, rules.get("hpdi_collarulesal").size());
        assertEquals("itc", rules.get("hpdi_collarulesal").get(803L).getString("payrollactgtpl.bizapp.number"));
    }

    @Test
    void thePolicyOfTheRowsRulesIsSavedAndUpdatedInPlace() {
        DynamicObject rule = Store.get().loadSingle(FORM, 1002L);
        assertNull(TaskRuleHelper.getExePreRulePolicy(rule));
        HrRuleDesignEntity design = new HrRuleDesignEntity();
        design.setId(TaskRuleHelper.newRuleId());
        design.setRuleNumber(TaskRuleHelper.newRuleNumber());
        design.setFilterCondition("{\"conditionList\":[]}");
        DynamicObject row = rule.getDynamicObjectCollection("entryentity").addNew();
        row.set("rulejson", TaskRuleHelper.toJsonString(design));
        row.set("rulenumber", design.getRuleNumber());
        rule.set("policynumber", "P1");
        HRPolicyEntity policy = TaskRuleHelper.getExePreRulePolicy(rule);
        assertEquals(1101L, policy.getEntryRuleList().get(0).getSceneId());

        ResponseDTO<Map<String, Long>> first = TaskRuleHelper.batchInsertOrUpdateHrPolicy(Collections.singletonList(policy));
        assertTrue(first.isSuccess());
        rule.set("policy", first.getResult().get("P1"));
        ResponseDTO<Map<String, Long>> second = TaskRuleHelper.batchInsertOrUpdateHrPolicy(
                Collections.singletonList(TaskRuleHelper.getExePreRulePolicy(rule)));
        assertEquals(first.getResult(), second.getResult());
        assertEquals(1, Store.get().rows("brm_policy").size());
        assertEquals(design.getId(), TaskRuleHelper.getRuleNumberIdMap(rule).get(design.getRuleNumber()));

        policy.setNumber("");
        assertFalse(TaskRuleHelper.batchInsertOrUpdateHrPolicy(Collections.singletonList(policy)).isSuccess());
    }
}
