/*
 * Builds the sub-card rows shown on the summary verify bill view and puts them in order. When the
 * page cache holds a serialized rule engine result, getSubCardData resolves field values through
 * CollaMsgVerifyBillHelper and lets SumVerifyBillEventBus subscribers convert them. Otherwise it
 * loads the stored child bills through VerifyBillDataService. Both paths flatten the child bills'
 * entryentity rows. When a task arrange id is known, getTriggerIdByTaskRuleId collects
 * triggercolla ids by walking the task rule, its collaboration rules and their payrollact rows,
 * and the rows are sorted by their position in that list.
 */
package kd.swc.hpdi.formplugin.web.verify;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.msgreceive.CollaMsgVerifyBillHelper;
import kd.swc.hpdi.business.msgreceive.DataSyncMsgHelper;
import kd.swc.hpdi.business.verify.SumVerifyBillEventBus;
import kd.swc.hpdi.business.verify.event.RuleEngineConvertEvent;
import kd.swc.hpdi.common.constants.PayRollActGrpConstants;
import kd.swc.hsbp.business.cloudcolla.verify.VerifyBillDataService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.verify.AbstractVerifyBillLoadSubCardEdit;

/**
 * @Desc: 汇总核算单-查看页面-重载子卡
 */
public class SummaryVerifyBillViewLoadSubCardEdit extends AbstractVerifyBillLoadSubCardEdit {
    private static final Log LOGGER = LogFactory.getLog(SummaryVerifyBillViewLoadSubCardEdit.class);

    @Override
    protected List<DynamicObject> getSubCardData() {
        // A non-empty value under this cache key selects the rule engine path. It holds a
        // Base64-serialized map carrying ruleEngineData and verifyBill.
        String ruleEngineResult = getView().getPageCache().get("CACHE_RULE_ENGINE_RESULT");
        // 汇总核算单id
        long billId = getModel().getDataEntity().getLong("id");
        // 子卡数据
        List<DynamicObject> result = new ArrayList<>(10);
        // 匹配规则id
        Long taskArrangeId = null;
        // 规则引擎处理，获取子卡需要的字段值
        if (!SWCStringUtils.isEmpty(ruleEngineResult)) {
            Map<String, Object> reData = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(ruleEngineResult);
            result = getDataFromRuleEngine(reData, billId);
            if (!CollectionUtils.isEmpty(reData)) {
                DynamicObject verifyBill = (DynamicObject) reData.get("verifyBill");
                if (verifyBill != null) {
                    // Only the rule engine path takes the id from the cached verifyBill; when the
                    // map or verifyBill is missing, the id stays null and the rows come back
                    // unsorted.
                    taskArrangeId = verifyBill.getLong("taskarrange.id");
                }
            }
        } else {
            // 数据库取数
            result = getDataFromDataBase(billId);
            taskArrangeId = getModel().getDataEntity().getLong("taskarrange.id");
        }
        // Returning here also keeps the immutable empty lists returned by the helpers away from
        // the sort below.
        if (CollectionUtils.isEmpty(result)) {
            return Collections.emptyList();
        }
        if (taskArrangeId == null || taskArrangeId == 0) {
            return result;
        }
        // 按匹配规则中业务应用的顺序对子卡数据排序
        String taskArrangeClass = getModel().getDataEntity().getString("taskarrangeclass");
        // 根据匹配规则id获取collaid(已排序)
        List<Long> sortedTriggerIds = getTriggerIdByTaskRuleId(taskArrangeClass, taskArrangeId);

        // Rows are ordered by the index of their triggercolla id in sortedTriggerIds, and an id
        // that is not found gets -1, so it sorts ahead of every found one. Example: with the list
        // [30, 10, 20], rows with ids 20, 10 and 99 get indices 2, 1 and -1, giving the order 99,
        // 10, 20.
        result.sort((first, second) -> {
            Long firstBizAppId = first.getLong("triggercolla.id");
            Long secondBizAppId = second.getLong("triggercolla.id");

            return sortedTriggerIds.indexOf(firstBizAppId) - sortedTriggerIds.indexOf(secondBizAppId);
        });
        return result;
    }

    /**
     * Returns a fixed list of field keys for the inherited sub-card logic; each of the six keys
     * appears both plain and with an _id suffix.
     */
    @Override
    protected List<String> getIgnoreCheckFiled() {
        return Arrays.asList("payrollactgv", "taskrule", "taskrulev", "payrollactgv_id",
                "taskrule_id", "taskrulev_id", "taskarrange", "taskarrangev", "collarulev", "taskarrange_id", "taskarrangev_id", "collarulev_id");
    }

    /**
     * 子卡数据来源：数据库
     */
    private List<DynamicObject> getDataFromDataBase(long billId) {
        // The service answers with a map holding a success flag and a data list of child bills,
        // and an unsuccessful answer yields no rows.
        Map<String, Object> subCardResult = VerifyBillDataService.getInstance().queryVerifyBillBySummaryId(billId);
        if (!(Boolean) subCardResult.get("success")) {
            return Collections.emptyList();
        }
        List<DynamicObject> subCardData = (List<DynamicObject>) subCardResult.get("data");

        if (CollectionUtils.isEmpty(subCardData)) {
            return Collections.emptyList();
        }

        List<DynamicObject> result = new ArrayList<>(10);
        // Only the entryentity rows of each child bill are collected, not the bills themselves;
        // null bills and bills without rows are skipped.
        for (DynamicObject subCardDatum : subCardData) {
            if (subCardDatum == null) {
                continue;
            }

            DynamicObjectCollection entryEntity = subCardDatum.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(entryEntity)) {
                continue;
            }
            result.addAll(entryEntity);
        }

        return result;
    }

    /**
     * 子卡数据来源：规则引擎
     */
    private List<DynamicObject> getDataFromRuleEngine(Map<String, Object> reData, long billId) {
        if (CollectionUtils.isEmpty(reData)) {
            return Collections.emptyList();
        }
        List<DynamicObject> result = new ArrayList<>(10);

        // The helper takes a map keyed by bill id, so the single ruleEngineData payload is wrapped
        // under the current bill's id.
        Map<Long, Map<String, Object>> ruleEngineResults = new HashMap<>(16);
        ruleEngineResults.put(billId, (Map<String, Object>) reData.get("ruleEngineData"));
        // 根据字段清单获取字段值
        Map<Long, Map<Long, Map<String, Object>>> billFieldValues = new HashMap<>(16);
        try {
            // Helper failures are logged and rethrown as a business exception with code
            // RELOAD_SUB_CARD_ERROR_0 and the original message.
            billFieldValues = CollaMsgVerifyBillHelper.getInstance().getBillFieldValues(ruleEngineResults);
        } catch (KDException exception) {
            LOGGER.info("[colla] getDataFromRuleEngine error. {}", exception.getMessage(), exception);
            throw new KDBizException(new ErrorCode("RELOAD_SUB_CARD_ERROR_0", exception.getMessage()), new Object[]{exception});
        }

        Map<String, Object> map = new HashMap<>(16);
        map.put("billFieldValues", billFieldValues);
        map.put("summaryVerifyBill", new DynamicObject[]{getModel().getDataEntity()});
        RuleEngineConvertEvent ruleEngineConvertEvent = new RuleEngineConvertEvent(map);
        // 执行插件 规则引擎转换结果
        SumVerifyBillEventBus.getInstance().post(ruleEngineConvertEvent);
        // Subscribers leave their result on the event itself. It is keyed by form id, and each
        // value holds a success flag and a data list of child bills.
        Map<String, Map<String, Object>> outputData = ruleEngineConvertEvent.getOutputData();

        if (CollectionUtils.isEmpty(outputData)) {
            return Collections.emptyList();
        }
        // Forms whose success flag is false contribute nothing; for the others, the entryentity
        // rows of every child bill in data are flattened into the result.
        outputData.forEach((formId, formData) -> {
            Boolean success = (Boolean) formData.get("success");
            if (!success) {
                return;
            }
            // 子单据数据
            List<DynamicObject> dataList = (List<DynamicObject>) formData.get("data");

            List<DynamicObject> entries = dataList.stream()
                    .flatMap(object -> object.getDynamicObjectCollection("entryentity").stream())
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(entries)) {
                return;
            }
            result.addAll(entries);
        });
        return result;
    }

    /**
     * The result follows the task rule's entry rows first, then each collaboration rule's
     * payrollact rows, then each payrollact's trigger rows. The same id may appear more than once,
     * and indexOf in the sort uses its first position.
     */
    private List<Long> getTriggerIdByTaskRuleId(String taskRuleClass, Long taskRuleId) {
        SWCDataServiceHelper taskRuleOrm = new SWCDataServiceHelper(taskRuleClass);

        DynamicObject taskRule = taskRuleOrm.queryOne(
                "id,number,payrollactg,collarule,collaruletype",
                new QFilter[]{new QFilter("id", "in", taskRuleId)}
        );

        if (taskRule == null) {
            return Collections.emptyList();
        }
        // 协同规则id
        List<String> payRollActGIds = taskRule.getDynamicObjectCollection("entryentity").stream()
                .map(item -> item.getString("collaruletype") + PayRollActGrpConstants.COLLA_RULE_ID_SEPERATOR + item.getLong("collarule.id"))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(payRollActGIds)) {
            return Collections.emptyList();
        }
        // 根据协同规则id查询协同规则数据
        List<DynamicObject> payRollActGroupData = DataSyncMsgHelper.getInstance().queryCollaRuleData(payRollActGIds);

        if (CollectionUtils.isEmpty(payRollActGroupData)) {
            return Collections.emptyList();
        }
        // uniqueCode -> object
        Map<String, DynamicObject> payRollActGroupDataMap = payRollActGroupData.stream().collect(Collectors.toMap(
                item -> item.getDynamicObjectType().getName() + PayRollActGrpConstants.COLLA_RULE_ID_SEPERATOR + item.getLong("id"),
                Function.identity()));

        List<Long> result = new ArrayList<>(10);
        // Walking the key list instead of the map keeps the task rule's entry order. Keys with no
        // loaded record or no payrollact rows are skipped.
        for (String payRollActGId : payRollActGIds) {
            DynamicObject dynamicObject = payRollActGroupDataMap.get(payRollActGId);
            if (dynamicObject == null) {
                continue;
            }
            List<DynamicObject> payRollActList = getEntryEntityFiledValue(dynamicObject, "entryentity", "payrollact");
            if (CollectionUtils.isEmpty(payRollActList)) {
                continue;
            }

            for (DynamicObject payRollAct : payRollActList) {
                List<Long> triggerCollaIds = getEntryEntityFiledValue(payRollAct, "entryentity", "triggercolla.id");
                if (CollectionUtils.isEmpty(triggerCollaIds)) {
                    continue;
                }
                result.addAll(triggerCollaIds);
            }
        }
        return result;
    }

    /**
     * Collects the non-null values of one field from every row of the named collection, or returns
     * an empty list when the collection is empty. The cast to T is unchecked, so asking for the
     * wrong type only fails once an element is used.
     */
    private <T> List<T> getEntryEntityFiledValue(DynamicObject object, String entityName, String fieldNumber) {
        DynamicObjectCollection entryEntity = object.getDynamicObjectCollection(entityName);
        if (CollectionUtils.isEmpty(entryEntity)) {
            return Collections.emptyList();
        }

        List<T> result = new ArrayList<>(10);
        for (DynamicObject entry : entryEntity) {
            T subObject = (T) entry.get(fieldNumber);
            if (subObject == null) {
                continue;
            }
            result.add(subObject);
        }

        return result;
    }
}
