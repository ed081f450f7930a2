package kd.swc.hpdi.business.msgreceive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;
import kd.swc.hpdi.common.constants.PayRollActGrpConstants;
import kd.swc.hpdi.common.entity.CoreHRMessageContentEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Builds verify bills from received core-HR messages: runs the task arrangement's collaboration rules for one
 * message (the rule engine step) and turns the rule results into the field values of the verify cards.
 * <p>
 * A rule's result is {success, results: [{triggerCollaId, cardType, objectNumber, appNumber, exeParams,
 * objectValues}]} or, when its precondition fails, {success: false, errorDataList: {errorData: [{code, actName}]}}.
 */
public class CollaMsgVerifyBillHelper {
    private static final String PROJECT = "swc-hpdi-business";

    private static final CollaMsgVerifyBillHelper INSTANCE = new CollaMsgVerifyBillHelper();

    public static CollaMsgVerifyBillHelper getInstance() {
        return INSTANCE;
    }

    /** A custom-param value as a Long: null when empty or not a whole number. */
    public Long parseToLong(Object data) {
        if (data instanceof Number) {
            return ((Number) data).longValue();
        }
        if (data == null) {
            return null;
        }
        String text = data.toString().trim();
        return text.matches("-?\\d+") ? Long.valueOf(text) : null;
    }

    /** The salary file of an employment (business id of depemp) valid at a time, or null. */
    public DynamicObject getExistSalaryFile(Long depEmpBoId, Date changeTime) {
        return new SWCDataServiceHelper("hsas_salaryfile").queryOne("id,payrollgroup,bsed,bsled",
                new QFilter[]{new QFilter("depemp.boid", "=", depEmpBoId), new QFilter("bsed", "<=", changeTime),
                    new QFilter("bsled", ">=", changeTime)});
    }

    /**
     * Runs the arrangement's manual-verify collaboration rules for one message. The result holds success, msg,
     * code (DO_NOT_VERIFY when nothing is verified by hand) and data {verifyBill, ruleEngineData}.
     */
    public Map<String, Object> generateVerifyBill(DynamicObject taskRule, DynamicObject msgReceive,
            CoreHRMessageContentEntity msg, DynamicObject createOrg, int executeSeq) {
        String trClass = taskRule.getDataEntityType().getName();
        Map<String, Object> ruleEngineData = new LinkedHashMap<>(16);
        boolean success = true;
        for (DynamicObject row : taskRule.getDynamicObjectCollection("entryentity")) {
            if (!row.getBoolean("ismanualverify")) {
                continue;
            }
            String key = row.getString("collaruletype") + PayRollActGrpConstants.COLLA_RULE_ID_SEPERATOR
                    + row.getLong("collarule.id");
            Map<String, Object> ruleResult = runRule(key);
            success &= (Boolean) ruleResult.get("success");
            ruleEngineData.put(key, ruleResult);
        }
        DynamicObject verifyBill = new SWCDataServiceHelper("hpdi_summaryvbill").generateEmptyDynamicObject();
        verifyBill.set("taskarrangeclass", trClass);
        verifyBill.set("taskarrange", taskRule);
        verifyBill.set(HPDICloudCollaHelper.TASK_RULE.equals(trClass) ? "org" : "morg", createOrg);
        Map<String, Object> data = new HashMap<>(4);
        data.put("verifyBill", verifyBill);
        data.put("ruleEngineData", ruleEngineData);
        Map<String, Object> result = new HashMap<>(8);
        result.put("success", success);
        result.put("msg", success ? null : ResManager.loadKDString("规则引擎执行失败。", "CollaMsgVerifyBillHelper_0", PROJECT));
        result.put("code", ruleEngineData.isEmpty() ? "DO_NOT_VERIFY" : "SUCCESS");
        result.put("data", data);
        return result;
    }

    /** One rule: its precondition is that the rule is enabled; each of its acts' triggers gives one card. */
    private Map<String, Object> runRule(String comboId) {
        List<DynamicObject> rules = DataSyncMsgHelper.getInstance().queryCollaRuleData(Collections.singletonList(comboId));
        Map<String, Object> result = new HashMap<>(4);
        if (rules.isEmpty()) {
            return error(result, "COLLA_RULE_ERROR_002", comboId);
        }
        DynamicObject rule = rules.get(0);
        List<Map<String, Object>> cards = new ArrayList<>(10);
        for (DynamicObject actRow : rule.getDynamicObjectCollection("entryentity")) {
            DynamicObject act = actRow.getDynamicObject("payrollact");
            if (act == null) {
                continue;
            }
            if (!"1".equals(rule.getString("enable"))) {
                return error(result, "COLLA_RULE_ERROR_001", act.getString("name"));
            }
            for (DynamicObject trRow : act.getDynamicObjectCollection("entryentity")) {
                DynamicObject trigger = trRow.getDynamicObject("triggercolla");
                if (trigger == null) {
                    continue;
                }
                Map<String, Object> card = new HashMap<>(8);
                card.put("triggerCollaId", trigger.getLong("id"));
                card.put("cardType", trigger.getString("verifycard"));
                card.put("objectNumber", trigger.getString("entityobject.number"));
                card.put("appNumber", trigger.getString("bizapp.number"));
                card.put("exeParams", new ArrayList<>());
                card.put("objectValues", new ArrayList<>());
                cards.add(card);
            }
        }
        result.put("success", Boolean.TRUE);
        result.put("results", cards);
        return result;
    }

    private static Map<String, Object> error(Map<String, Object> result, String code, String actName) {
        Map<String, Object> errorData = new HashMap<>(4);
        errorData.put("code", code);
        errorData.put("actName", actName);
        Map<String, Object> errorDataList = new HashMap<>(2);
        errorDataList.put("errorData", Collections.singletonList(errorData));
        result.put("success", Boolean.FALSE);
        result.put("errorDataList", errorDataList);
        return result;
    }

    /**
     * The card field values per bill and trigger from the rule engine results of each bill. A successful rule
     * result whose card names no trigger is malformed and throws.
     */
    @SuppressWarnings("unchecked")
    public Map<Long, Map<Long, Map<String, Object>>> getBillFieldValues(Map<Long, Map<String, Object>> ruleEngineResults) {
        Map<Long, Map<Long, Map<String, Object>>> result = new HashMap<>(16);
        ruleEngineResults.forEach((billId, ruleEngineData) -> {
            Map<Long, Map<String, Object>> byTrigger = result.computeIfAbsent(billId, k -> new LinkedHashMap<>(16));
            if (ruleEngineData == null) {
                return;
            }
            ruleEngineData.forEach((ruleKey, value) -> {
                Map<String, Object> ruleResult = (Map<String, Object>) value;
                if (!Boolean.TRUE.equals(ruleResult.get("success"))) {
                    return;
                }
                for (Map<String, Object> card : (List<Map<String, Object>>) ruleResult.get("results")) {
                    Object triggerId = card.get("triggerCollaId");
                    if (triggerId == null) {
                        throw new KDException(new ErrorCode("RULE_ENGINE_RESULT_ERROR",
                                ResManager.loadKDString("规则{0}的结果缺少触发器。",
                                "CollaMsgVerifyBillHelper_1", PROJECT, ruleKey)), new Object[0]);
                    }
                    Map<String, Object> data = new HashMap<>(card);
                    data.remove("triggerCollaId");
                    byTrigger.put(((Number) triggerId).longValue(), data);
                }
            });
        });
        return result;
    }
}
