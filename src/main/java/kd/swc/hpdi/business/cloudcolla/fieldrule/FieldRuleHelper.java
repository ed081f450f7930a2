package kd.swc.hpdi.business.cloudcolla.fieldrule;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.swc.hpdi.business.cloudcolla.PayRollActGrpHelper;
import kd.swc.hpdi.common.entity.HRPolicyEntity;
import kd.swc.hpdi.common.entity.HrRuleDesignEntity;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Checks and saves the policy of a field rule (hpdi_fieldrule): its rule rows (entryrulelist) and
 * default result become a rule-engine policy.
 */
public class FieldRuleHelper {

    private static final String[] COLLA_RULE_ENTITIES = {"hpdi_collarulesal", "hpdi_collarulecdm", "hpdi_collarulecsi",
        "hpdi_collaruletax"};

    private FieldRuleHelper() {
    }

    /**
     * When a saved field rule is used by collaboration rules, the text asking whether to go on;
     * empty otherwise.
     */
    public static String validCiteInfo(DynamicObject fieldRule) {
        long id = fieldRule.getLong("id");
        if (id == 0L) {
            return "";
        }
        Set<String> names = new LinkedHashSet<>(4);
        for (String entity : COLLA_RULE_ENTITIES) {
            DynamicObject[] rules = new HRBaseServiceHelper(entity).query("id,name",
                    new QFilter[]{new QFilter("entryentity.fieldrulesubentryentity.frfieldrule", "=", id)});
            for (DynamicObject rule : rules) {
                names.add(rule.getString("name"));
            }
        }
        if (names.isEmpty()) {
            return "";
        }
        return ResManager.loadKDString("字段规则已被协作规则“{0}”引用，保存后引用的协作规则将使用新的规则设置，是否继续？",
                "FieldRuleHelper_0", "swc-hpdi-business", String.join("、", names));
    }

    /**
     * Error text when the policy cannot be saved: a default result switched on without a value, or
     * neither rules nor a default result. Empty when it can.
     */
    public static String validPolicyEntity(DynamicObject fieldRule, String defaultValue) {
        boolean isDefault = fieldRule.getBoolean("retrundefault");
        if (isDefault && PayRollActGrpHelper.isNullParamOfResult(defaultValue)) {
            return ResManager.loadKDString("请填写“默认结果”的值。", "FieldRuleHelper_1", "swc-hpdi-business");
        }
        if (!isDefault && fieldRule.getDynamicObjectCollection("entryrulelist").isEmpty()) {
            return ResManager.loadKDString("请至少设置一条规则或开启“默认结果”。", "FieldRuleHelper_2", "swc-hpdi-business");
        }
        return "";
    }

    /**
     * Saves the policy (number and name of the field rule, its rules, its default result) and puts
     * it into the field rule's policy. Audit enables it. Empty when saved.
     */
    public static String savePolicyEntity(DynamicObject fieldRule, String defaultValue, String opKey) {
        DynamicObject stored = fieldRule.getDynamicObject("policy");
        HRPolicyEntity policy = new HRPolicyEntity();
        policy.setId(stored == null ? null : stored.getLong("id"));
        policy.setNumber(stored == null ? PayRollActGrpHelper.newPolicyNumber() : stored.getString("number"));
        policy.setName(fieldRule.getString("name"));
        policy.setPolicyMode("FirstMatch");
        policy.setEnable("audit".equals(opKey));
        policy.setIsDefaultResult(fieldRule.getBoolean("retrundefault"));
        policy.setResults(defaultValue);
        long sceneId = fieldRule.getLong("scene.id");
        List<HrRuleDesignEntity> rules = PayRollActGrpHelper.toRuleDesigns(
            fieldRule.getDynamicObjectCollection("entryrulelist"), sceneId == 0L ? null : sceneId);
        for (HrRuleDesignEntity rule : rules) {
            rule.setRuleEnable(policy.getEnable());
        }
        policy.setEntryRuleList(rules);
        PayRollActGrpHelper.savePolicy(policy);
        fieldRule.set("policy_id", policy.getId());
        return "";
    }

    /**
     * The policy may be edited unless the rule now points at another policy than the saved one.
     */
    public static boolean isCanEditFieldRule(DynamicObject fieldRule) {
        long id = fieldRule.getLong("id");
        long policyId = fieldRule.getLong("policy.id");
        if (id == 0L || policyId == 0L) {
            return true;
        }
        DynamicObject saved = new HRBaseServiceHelper("hpdi_fieldrule").queryOne("id,policy", id);
        return saved == null || saved.getLong("policy.id") == 0L || saved.getLong("policy.id") == policyId;
    }

    /**
     * Whether rule content exists: rule rows or a default result.
     */
    public static boolean isEditPolicyRule(DynamicObject fieldRule) {
        return !fieldRule.getDynamicObjectCollection("entryrulelist").isEmpty() || fieldRule.getBoolean("retrundefault")
                || SWCStringUtils.isNotEmpty(fieldRule.getString("policy.results"));
    }
}
