package kd.swc.hpdi.business.basedata;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.cloudcolla.PayRollActGrpHelper;
import kd.swc.hpdi.common.entity.HRPolicyEntity;
import kd.swc.hpdi.common.entity.HrRuleDesignEntity;
import kd.swc.hpdi.common.entity.ResponseDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Task rule (协作任务编排) helper: rule types by business type, the collaboration rules of the rows, the
 * rule-engine rules and policy of the verify person range, and the lookups behind the replace confirms.
 */
public class TaskRuleHelper {

    /** Rule-engine rule designs. */
    private static final String RULE_DESIGN = "brm_ruledesign";

    private static final AtomicInteger SEQ = new AtomicInteger();

    private static final Map<Long, String> COLLA_RULE_TYPES = new HashMap<>(8);

    static {
        // 薪酬福利管理, 人力成本管理, 税务管理, 企业服务管理
        COLLA_RULE_TYPES.put(107010L, "hpdi_collarulesal");
        COLLA_RULE_TYPES.put(107020L, "hpdi_collarulecdm");
        COLLA_RULE_TYPES.put(107030L, "hpdi_collaruletax");
        COLLA_RULE_TYPES.put(107050L, "hpdi_collarulecsi");
    }

    private TaskRuleHelper() {
    }

    private static String newNumber(String prefix) {
        return prefix + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
                + String.format(Locale.ROOT, "%03d", SEQ.incrementAndGet() % 1000);
    }

    public static String newRuleNumber() {
        return newNumber("RULE");
    }

    public static String newPolicyNumber() {
        return newNumber("POLICY");
    }

    public static long newRuleId() {
        return ORM.create().genLongIds(RULE_DESIGN, 1)[0];
    }

    /** The result of a person-range rule: the rule only selects people, so it has no result items. */
    public static String getResultData() {
        return "[]";
    }

    /** The rule entity of a business type; null for a business type no rule type serves. */
    public static String getCollaRuleType(long bizTypeId) {
        return COLLA_RULE_TYPES.get(bizTypeId);
    }

    public static String getCollaRuleType(Long bizTypeId) {
        return bizTypeId == null ? null : getCollaRuleType(bizTypeId.longValue());
    }

    /** Rule ids of the task rule's rows, grouped by their rule type. */
    public static void getCollaRuleIdByType(Map<String, List<Long>> idsByType, DynamicObject taskRule) {
        for (DynamicObject row : taskRule.getDynamicObjectCollection("entryentity")) {
            addRuleId(idsByType, row);
        }
    }

    private static void addRuleId(Map<String, List<Long>> idsByType, DynamicObject row) {
        String type = row.getString("collaruletype");
        long ruleId = row.getLong("collarule.id");
        if (type == null || type.isEmpty() || ruleId == 0L) {
            return;
        }
        idsByType.computeIfAbsent(type, k -> new ArrayList<>(10)).add(ruleId);
    }

    /** The rows' collaboration rules: rule type -> rule id -> rule, read with props. */
    public static Map<String, Map<Long, DynamicObject>> queryCollaRuleInfo(DynamicObjectCollection taskRuleRows,
            String props) {
        Map<String, List<Long>> idsByType = new HashMap<>(4);
        for (DynamicObject row : taskRuleRows) {
            addRuleId(idsByType, row);
        }
        return queryCollaRuleInfo(idsByType, props);
    }

    public static Map<String, Map<Long, DynamicObject>> queryCollaRuleInfo(Map<String, List<Long>> idsByType,
            String props) {
        Map<String, Map<Long, DynamicObject>> result = new HashMap<>(4);
        for (Map.Entry<String, List<Long>> entry : idsByType.entrySet()) {
            DynamicObject[] rules = new SWCDataServiceHelper(entry.getKey()).query(props,
                    new QFilter[]{new QFilter("id", "in", entry.getValue())});
            Map<Long, DynamicObject> byId = new HashMap<>(rules.length);
            for (DynamicObject rule : rules) {
                byId.put(rule.getLong("id"), rule);
            }
            result.put(entry.getKey(), byId);
        }
        return result;
    }

    /** Readable text of a rule condition, e.g. "部门 == 研发部". */
    public static String formatRuleConditionInfo(String conditionJson) {
        return PayRollActGrpHelper.formatRuleConditionInfo(conditionJson);
    }

    private static final String TASK_RULE_PROPS = "id,number,name,status,enable,boid,createorg,msgsubscriber";

    /** Whether another audited, enabled task rule of the create org has the subscriber. */
    public static boolean isRuleExist(long orgId, long msgSubscriberId, long selfBoId, String formId) {
        return getEnabledRules(orgId, msgSubscriberId, selfBoId, formId).length > 0;
    }

    /** The other audited, enabled task rules of the create org with the subscriber: those a replace disables. */
    public static DynamicObject[] getEnabledRules(long orgId, long msgSubscriberId, long selfBoId, String formId) {
        QFilter filter = new QFilter("createorg.id", "=", orgId);
        filter.and(new QFilter("msgsubscriber.id", "=", msgSubscriberId));
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("boid", "!=", selfBoId));
        return new SWCDataServiceHelper(formId).loadDynamicObjectArray(new QFilter[]{filter});
    }

    public static DynamicObject getTaskRuleById(Object id, String formId) {
        return new SWCDataServiceHelper(formId).queryOne(TASK_RULE_PROPS, id);
    }

    public static DynamicObject[] getTaskRuleByIds(List<Object> ids, String formId) {
        return new SWCDataServiceHelper(formId).query(TASK_RULE_PROPS, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /** Another task rule of the same subscriber and create org with the given enable state, or null. */
    public static DynamicObject getAnotherData(SWCDataServiceHelper helper, DynamicObject taskRule, String enable) {
        if (taskRule == null) {
            return null;
        }
        QFilter filter = new QFilter("msgsubscriber.id", "=", taskRule.getLong("msgsubscriber.id"));
        filter.and(new QFilter("createorg.id", "=", taskRule.getLong("createorg.id")));
        filter.and(new QFilter("enable", "=", enable));
        filter.and(new QFilter("id", "!=", taskRule.getLong("id")));
        DynamicObject[] others = helper.query(TASK_RULE_PROPS, new QFilter[]{filter});
        return others.length == 0 ? null : helper.queryOne(others[0].getPkValue());
    }

    /** The stored rule as a row's rule JSON carries it: order and enable are left to the policy (getExePreRulePolicy). */
    public static HrRuleDesignEntity convertHrRuleDesignEntity(DynamicObject ruleDesign) {
        HrRuleDesignEntity rule = HrRuleDesignEntity.fromDynamicObject(ruleDesign);
        rule.setRuleOrder(null);
        rule.setRuleEnable(null);
        return rule;
    }

    /** A copy of the stored rule under a new id and number. */
    public static HrRuleDesignEntity convertHrRuleDesignWithNewId(DynamicObject ruleDesign) {
        HrRuleDesignEntity rule = convertHrRuleDesignEntity(ruleDesign);
        rule.setId(newRuleId());
        rule.setRuleNumber(newRuleNumber());
        return rule;
    }

    public static String toJsonString(HrRuleDesignEntity rule) {
        return rule.toJson();
    }

    /** The policy of the task rule's person ranges: one rule per row with rule JSON; null when no row has one. */
    public static HRPolicyEntity getExePreRulePolicy(DynamicObject taskRule) {
        List<HrRuleDesignEntity> rules = new ArrayList<>(10);
        for (DynamicObject row : taskRule.getDynamicObjectCollection("entryentity")) {
            String ruleJson = row.getString("rulejson");
            if (ruleJson == null || ruleJson.isEmpty()) {
                continue;
            }
            HrRuleDesignEntity rule = JSON.parseObject(ruleJson, HrRuleDesignEntity.class);
            rule.setSceneId(taskRule.getLong("scene.id"));
            rule.setRuleOrder(rules.size() + 1);
            rule.setRuleEnable(Boolean.TRUE);
            rules.add(rule);
        }
        if (rules.isEmpty()) {
            return null;
        }
        HRPolicyEntity policy = new HRPolicyEntity();
        long policyId = taskRule.getLong("policy.id");
        policy.setId(policyId == 0L ? null : policyId);
        policy.setNumber(taskRule.getString("policynumber"));
        policy.setName(taskRule.getString("policynumber"));
        policy.setEnable(Boolean.TRUE);
        policy.setEntryRuleList(rules);
        return policy;
    }

    /** Saves the policies and their rules in the rule engine; the result maps each policy number to its id. */
    public static ResponseDTO<Map<String, Long>> batchInsertOrUpdateHrPolicy(List<HRPolicyEntity> policies) {
        ResponseDTO<Map<String, Long>> response = new ResponseDTO<>();
        Map<String, Long> ids = new HashMap<>(policies.size());
        for (HRPolicyEntity policy : policies) {
            if (policy.getNumber() == null || policy.getNumber().isEmpty()) {
                response.setErrorMsg(ResManager.loadKDString("策略编码不能为空。", "TaskRuleHelper_0", "swc-hpdi-business"));
                return response;
            }
            PayRollActGrpHelper.savePolicy(policy);
            ids.put(policy.getNumber(), policy.getId());
        }
        response.setSuccess(true);
        response.setResult(ids);
        return response;
    }

    /** Rule number -> id of the saved rule design, for the rows' rule numbers. */
    public static Map<String, Long> getRuleNumberIdMap(DynamicObject taskRule) {
        List<String> numbers = new ArrayList<>(10);
        for (DynamicObject row : taskRule.getDynamicObjectCollection("entryentity")) {
            String number = row.getString("rulenumber");
            if (number != null && !number.isEmpty()) {
                numbers.add(number);
            }
        }
        Map<String, Long> ids = new HashMap<>(numbers.size());
        if (numbers.isEmpty()) {
            return ids;
        }
        DynamicObject[] rules = new SWCDataServiceHelper(RULE_DESIGN).query("id,number",
                new QFilter[]{new QFilter("number", "in", numbers)});
        for (DynamicObject rule : rules) {
            ids.put(rule.getString("number"), rule.getLong("id"));
        }
        return ids;
    }
}
