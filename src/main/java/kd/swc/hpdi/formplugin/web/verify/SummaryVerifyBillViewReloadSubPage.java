/*
 * Drives a verify bill edit page whose header (organisation fields, collaboration task arrangement
 * and its version) decides which collaboration rules are shown and which sub-page containers stay
 * editable. When an organisation changes, the user confirms and then gets an arrangement matched
 * to the new organisation. The rule engine is rerun for it, and the result is stored
 * Base64-serialized in the page cache under CACHE_RULE_ENGINE_RESULT before the "refresh"
 * operation is invoked. On afterBindData, setBillData reads that cache entry back into the header
 * and rebuilds the collaruleventry rows. lockSubAppFlex then disables the containers of entities
 * tied to manually verified rules whose task status is "D". The page cache is the only state
 * handed between the org-change flow and the bind flow, so the cache write must happen before the
 * refresh.
 */
package kd.swc.hpdi.formplugin.web.verify;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.cloudcolla.HPDICloudCollaHelper;
import kd.swc.hpdi.business.msgreceive.CollaMsgVerifyBillHelper;
import kd.swc.hpdi.business.msgreceive.DataSyncMsgHelper;
import kd.swc.hpdi.business.msgreceive.HPDICollaMsgServiceHelper;
import kd.swc.hpdi.business.msgreceive.TaskCenterCreateAsyncHelper;
import kd.swc.hpdi.common.constants.PayRollActGrpConstants;
import kd.swc.hpdi.common.entity.CoreHRMessageContentEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCCoreBaseBillEdit;

import org.apache.commons.collections.MapUtils;

/**
 * Page plugin for the verify bill. It also registers as an F7 listener, and its confirm callbacks
 * and property-change handlers all work on the same bill data model.
 */
public class SummaryVerifyBillViewReloadSubPage extends SWCCoreBaseBillEdit implements BeforeF7SelectListener {
    private static final Log LOGGER = LogFactory.getLog(SummaryVerifyBillViewReloadSubPage.class);
    /**
     * Set to TRUE by setBillData when the task arrangement id in the cached rule-engine result
     * differs from the one currently on the bill.
     */
    public static final String CACHE_TASK_RULE_CHANGED_FLAG = "CACHE_TASK_RULE_CHANGED_FLAG";

    /**
     * Page-cache key for the Base64 form of the rule-engine data map. reloadSubPage writes it and
     * setBillData reads it on the next bind.
     */
    public static final String CACHE_RULE_ENGINE_RESULT = "CACHE_RULE_ENGINE_RESULT";
    @Deprecated
    public static final String PARAM_TASK_RULE = "taskrule";

    /**
     * Header field holding the task arrangement. A change to it toggles rootcontainer and rebuilds
     * the version and rule entry through refreshTaskV.
     */
    public static final String PARAM_TASK_ARRANGE = "taskarrange";

    /**
     * Holds the entity name of the chosen arrangement. An arrangement of "hpdi_taskrule" makes
     * getOrgName use the org label, and any other arrangement uses the morg label.
     */
    public static final String PARAM_TASK_ARRANGE_CLASS = "taskarrangeclass";

    /**
     * Organisation field. It is editable only while no collatask is linked, and its edits go
     * through onOrgPropertyChanged.
     */
    public static final String PARAM_ORG = "org";

    /**
     * Second organisation field, handled the same way as PARAM_ORG in propertyChanged and
     * afterBindData.
     */
    public static final String PARAM_M_ORG = "morg";

    public static final String CACHE_ORG_CHANGED_VALUE = "CACHE_ORG_CHANGED_VALUE";
    @Deprecated
    public static final String PARAM_TASK_RULE_V = "taskrulev";
    /**
     * Version field of the task arrangement, filled from the arrangement's sourcevid in
     * refreshTaskV.
     */
    public static final String PARAM_TASK_ARRANGE_V = "taskarrangev";
    @Deprecated
    public static final String PARAM_PAY_ROLLACTG_V = "payrollactgv";
    /**
     * Callback id of the org-switch confirm box; confirmCallBack routes it to
     * orgPropertyChangedCallBack.
     */
    public static final String CALLBACK_ORG_CHANGED = "CALLBACK_ORG_CHANGED";
    /**
     * Removed from the page cache on every failure path of reloadSubPage.
     */
    public static final String CACHE_REFRESH_DATA = "CACHE_REFRESH_DATA";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
    }

    /**
     * Runs only when billstatus is "A" or "G". It loads every linked collaboration task and task
     * center in one query and resolves the bill's rule versions to the entity numbers of their
     * trigger collaborations. It then reads the manual-verify rows of the arrangement version. Any
     * missing link in that chain (no rule rows, no rules found, no arrangement class or version,
     * empty version entries) ends it without locking anything.
     */
    private void lockSubAppFlex() {
        String billStatus = getModel().getDataEntity().getString("billstatus");
        if (!("A".equalsIgnoreCase(billStatus)
                || "G".equalsIgnoreCase(billStatus))) {
            return;
        }

        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection mulcollatasks = dataEntity.getDynamicObjectCollection("mulcollatask");
        DynamicObjectCollection multaskcenters = dataEntity.getDynamicObjectCollection("multaskcenter");

        // Ids are grouped under the entity they live in, so a single queryMultiClassObject call
        // returns both kinds of task in one Table.
        Map<String, Set<Long>> param = new HashMap<>(16);
        for (DynamicObject task : mulcollatasks) {
            Set<Long> tempIds = param.computeIfAbsent("hpdi_collatask",
                item -> new HashSet<>(16));
            tempIds.add(task.getLong("fbasedataid_id"));
        }
        for (DynamicObject task : multaskcenters) {
            Set<Long> tempIds = param.computeIfAbsent("hpdi_taskcenter",
                item -> new HashSet<>(16));
            tempIds.add(task.getLong("fbasedataid_id"));
        }

        Table<String, Long, DynamicObject> collaTaskTable = HPDICloudCollaHelper.getInstance()
            .queryMultiClassObject(param);
        // The merge function keeps the first object when the same id comes back under both entity
        // names, so the map never fails on duplicate keys.
        Map<Long, DynamicObject> collaTaskMap =
            collaTaskTable.values().stream().collect(Collectors.toMap(item -> item.getLong("id"), val -> val, (v1, v2) -> v1));

        DynamicObjectCollection payRollActgV =
            getModel().getDataEntity().getDynamicObjectCollection("collaruleventry");
        // Each key has the form rule class + COLLA_RULE_ID_SEPERATOR + rule version id, the same
        // combined form that onTaskRuleVPropertyChanged builds.
        List<String> collaRuleComboIds  = payRollActgV.stream().map(item ->
             item.getString("collarulevclass") + PayRollActGrpConstants.COLLA_RULE_ID_SEPERATOR +
                     item.getLong("collarulev.id")
        ).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(collaRuleComboIds)) {
            return;
        }
        List<DynamicObject> payRollActGroupData = DataSyncMsgHelper.getInstance()
            .queryCollaRuleData(collaRuleComboIds);

        if (CollectionUtils.isEmpty(payRollActGroupData)) {
            return;
        }

        Map<Long, Set<String>> collaRuleEntityMap = getCollaRuleEntityMap(payRollActGroupData);

        // The arrangement version says which collaboration rules need manual verification. An
        // empty class or a version id of 0 means there is nothing to compare against.
        String trClass = dataEntity.getString("taskarrangeclass");
        long trVId = dataEntity.getLong("taskarrangev.id");
        // 确认协作任务编排的所有协作规则
        if (SWCStringUtils.isEmpty(trClass) || trVId == 0L) {
            return;
        }
        Table<String, Long, DynamicObject> trTable = HPDICloudCollaHelper.getInstance()
            .queryMultiClassObject(ImmutableMap.of(trClass, Collections.singleton(trVId)));
        DynamicObject taskRuleV = trTable.get(trClass, trVId);
        if (taskRuleV == null) {
            return;
        }
        DynamicObjectCollection taskRuleVEntryEntity = taskRuleV.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(taskRuleVEntryEntity)) {
            return;
        }

        // Both task lists share one id-keyed lookup, so each selected task is matched by its
        // fbasedataid_id alone.
        setEnableForApp(mulcollatasks, collaTaskMap, collaRuleEntityMap, taskRuleVEntryEntity);
        setEnableForApp(multaskcenters, collaTaskMap, collaRuleEntityMap, taskRuleVEntryEntity);
    }

    /**
     * Walks rule → entryentity → payrollact → entryentity to collect trigger collaboration ids per
     * rule. It then queries hsbs_triggercolla once and keeps only triggers whose
     * ismustfieldmapping is not "1". For example, if rule 10 has triggers 5 and 6 and trigger 6
     * must map fields, the result is {10: {entity number of trigger 5}}. Rules left with no usable
     * trigger are absent from the result rather than mapped to an empty set.
     */
    private Map<Long, Set<String>> getCollaRuleEntityMap(List<DynamicObject> collaRuleList) {
        if (CollectionUtils.isEmpty(collaRuleList)) {
            return Collections.emptyMap();
        }
        // 协作规则ID + 触发器协作信息ID
        List<Long> triggerCollaIds = new ArrayList<>(10);
        Map<Long, Set<Long>> collaRuleTriggerMap = new HashMap<>(16);
        for (DynamicObject collaRule : collaRuleList) {
            long crId = collaRule.getLong("id");
            DynamicObjectCollection collaRuleEntity = collaRule.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(collaRuleEntity)) {
                continue;
            }
            for (DynamicObject crRow : collaRuleEntity) {
                DynamicObject payRollAct = crRow.getDynamicObject("payrollact");
                if (payRollAct == null) {
                    continue;
                }
                DynamicObjectCollection payRollActEntity = payRollAct.getDynamicObjectCollection("entryentity");
                if (CollectionUtils.isEmpty(payRollActEntity)) {
                    continue;
                }
                for (DynamicObject actRow : payRollActEntity) {
                    long trId = actRow.getLong("triggercolla.id");
                    // The same trigger id can be added once per rule that uses it, so this list
                    // may hold duplicates. The per-rule sets below hold each id only once.
                    triggerCollaIds.add(trId);
                    Set<Long> idSet = collaRuleTriggerMap.computeIfAbsent(crId, item -> new HashSet<>(16));
                    idSet.add(trId);
                }
            }
        }
        // 触发器ID ~ 实体number
        Map<Long, String> triggerEntityMap = new HashMap<>(16);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsbs_triggercolla");
        QFilter qFilter = new QFilter("id", "in", triggerCollaIds);
        DynamicObject[] triggetCollaDyobjs = serviceHelper.query("ismustfieldmapping, entityobject.number,entityobject.id", new QFilter[]{qFilter});
        for (DynamicObject triggerCollaDyobj : triggetCollaDyobjs) {
            String isFieldMap = triggerCollaDyobj.getString("ismustfieldmapping");
            // 跳过必须字段映射的触发器
            if (!"1".equals(isFieldMap)) {
                triggerEntityMap.put(triggerCollaDyobj.getLong("id"), triggerCollaDyobj.getString("entityobject.number"));
            }
        }
        // Trigger ids without an entity number are skipped, whether the trigger was filtered out
        // above or not returned by the query.
        Map<Long, Set<String>> result = new HashMap<>(16);
        collaRuleTriggerMap.forEach((crId, trIds) -> {
            for (Long trId : trIds) {
                String entityNumber = MapUtils.getString(triggerEntityMap, trId);
                if (SWCStringUtils.isEmpty(entityNumber)) {
                    continue;
                }
                Set<String> entityNumberSet = result.computeIfAbsent(crId, item -> new HashSet<>(16));
                entityNumberSet.add(entityNumber);
            }
        });
        return result;
    }

    /**
     * For every selected task that was loaded, builds a map from collarule.id to
     * taskexecutestatusent from the task's own entries. It collects the container keys of rules
     * that are marked ismanualverify in the arrangement version and have status "D", then disables
     * them. The view is updated once per task, with an empty key array when nothing matches.
     */
    private void setEnableForApp(DynamicObjectCollection mulcollatasks,
        Map<Long, DynamicObject> collaTaskMap, Map<Long, Set<String>> collaRuleEntityMap,
        DynamicObjectCollection taskRuleVEntryEntity) {
        if (CollectionUtils.isEmpty(mulcollatasks)) {
            return;
        }
        for (DynamicObject mulcollatask : mulcollatasks) {
            DynamicObject taskCenter = collaTaskMap.get(mulcollatask.get("fbasedataid_id"));
            if (taskCenter == null) {
                continue;
            }
            // Collectors.toMap is used without a merge function, so a task whose entries repeat
            // the same collarule.id throws IllegalStateException here.
            Map<Long, String> actTaskStatusMap = taskCenter
                .getDynamicObjectCollection("entryentity").stream()
                .collect(Collectors.toMap(item -> item.getLong("collarule.id"),
                    item -> item.getString("taskexecutestatusent")));
            List<String> lockEntityNumbers = new ArrayList<>(taskRuleVEntryEntity.size());
            // 根据协作任务编排和协作任务中心来判断是否锁定行
            for (DynamicObject object : taskRuleVEntryEntity) {
                if (!object.getBoolean("ismanualverify")) {
                    continue;
                }
                long acgId = object.getLong("collarule.id");
                // 仅锁定执行状态为D的协作规则
                if (!"D".equalsIgnoreCase(actTaskStatusMap.get(acgId))) {
                    continue;
                }
                // 根据协作规则ID去寻找实体number
                Set<String> entityNumberSet =
                    (Set<String>)MapUtils.getObject(collaRuleEntityMap, acgId, Collections.emptySet());
                if (CollectionUtils.isEmpty(entityNumberSet)) {
                    continue;
                }
                // For example, entity number "abc" becomes the key "container-abc".
                for (String entityNumber : entityNumberSet) {
                    // 容器标识为 container- 加实体number
                    lockEntityNumbers.add("container-" + entityNumber);
                }
            }
            // Controls are only ever disabled here, so a container locked for one task stays
            // locked even if a later task would leave it open.
            getView().setEnable(Boolean.FALSE, lockEntityNumbers.toArray(new String[0]));
        }
    }

    /**
     * The order matters. setBillData rewrites the header and collaruleventry from the cached
     * rule-engine result, and lockSubAppFlex then reads those freshly written entries.
     */
    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        DynamicObject taskCenter = getModel().getDataEntity().getDynamicObject("collatask");
        // Both organisation fields can be edited only while the bill has no linked collatask.
        getView().setEnable(taskCenter == null, new String[] {PARAM_ORG});
        getView().setEnable(taskCenter == null, new String[] {PARAM_M_ORG});
        setBillData();
        lockSubAppFlex();
    }

    /**
     * Does nothing when the cache entry is absent or empty. An empty deserialized map clears the
     * arrangement version and marks the model unchanged. Otherwise it copies the arrangement
     * class, the arrangement and both organisation fields from the verifyBill object in the map.
     * The arrangement is written before refreshTaskV because refreshTaskV reads it from the model.
     */
    private void setBillData() {
        String ruleEngineResult = this.getView().getPageCache().get(CACHE_RULE_ENGINE_RESULT);
        if (SWCStringUtils.isEmpty(ruleEngineResult)) {
            return;
        }
        Map<String, Object> reData = (Map<String, Object>)SerializationUtils.deSerializeFromBase64(ruleEngineResult);
        if (CollectionUtils.isEmpty(reData)) {
            // 失败则清空原单据头数据
            getModel().setValue(PARAM_TASK_ARRANGE_V, null);
            getModel().setDataChanged(false);
            return;
        }
        DynamicObject verifyBill =
            (DynamicObject)reData.get("verifyBill");
        // Both sides are reduced to a Long id by getLongValue, so a DynamicObject and a plain id
        // compare equal when their ids match, and two nulls compare equal.
        if (!Objects.equals(getLongValue(getModel().getValue(PARAM_TASK_ARRANGE)),
            getLongValue(verifyBill.get(PARAM_TASK_ARRANGE)))) {
            new SWCPageCache(this.getView()).put(CACHE_TASK_RULE_CHANGED_FLAG, Boolean.TRUE);
        }
        getModel().setValue(PARAM_TASK_ARRANGE_CLASS,
            verifyBill.get(PARAM_TASK_ARRANGE_CLASS));
        getModel().setValue(PARAM_TASK_ARRANGE,
            verifyBill.get(PARAM_TASK_ARRANGE));
        // reData is passed on so the rebuilt rule entry keeps only the rules that appear as keys
        // in its ruleEngineData.
        refreshTaskV(reData);
        getModel().setValue(PARAM_ORG, verifyBill.get(PARAM_ORG));
        getModel().setValue(PARAM_M_ORG, verifyBill.get(PARAM_M_ORG));
    }

    /**
     * A DynamicObject yields its id, null yields null, and any other non-Long value throws
     * ClassCastException.
     */
    private Long getLongValue(Object data) {
        if (data instanceof DynamicObject) {
            return ((DynamicObject) data).getLong("id");
        } else {
            return (Long) data;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    /**
     * 重新调用规则引擎生成核定单数据并刷新页面
     */
    private boolean reloadSubPage(String taskRuleClass, Long taskRuleId) {
        // Loads the arrangement by class and id, splits the message receive log into messages and
        // picks the one at executeseq - 1, because executeseq counts from 1. For example,
        // executeseq 2 selects the second message. It returns true only after the result is cached
        // and a refresh is invoked, and the caller restores the old organisation on false.
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject msgReceiveObject =
            dataEntity.getDynamicObject("orgmsgrecvcenter");
        SWCDataServiceHelper orm = new SWCDataServiceHelper(taskRuleClass);
        DynamicObject taskRule =
            orm.queryOne(SWCHisBaseDataHelper.getSelectProperties(taskRuleClass), taskRuleId);
        if (taskRule == null) {
            return false;
        }
        DynamicObject bu = taskRule.getDynamicObject("createorg");
        int executeSeq = dataEntity.getInt("executeseq");
        List<CoreHRMessageContentEntity> msgs =
            HPDICollaMsgServiceHelper.getInstance().splitMsgReceiveLog(msgReceiveObject);
        Map<String, Object> tempResult = null;
        try {
            // The message index is computed inside the try, so an out-of-range executeseq is
            // logged and ends in the same "rule engine failed" tip as an engine exception.
            tempResult = CollaMsgVerifyBillHelper.getInstance().generateVerifyBill(taskRule, msgReceiveObject,
                msgs.get(executeSeq - 1), bu, executeSeq);
        } catch (Exception ex) {
            LOGGER.info("[verifybill] CollaMsgVerifyBillHelper generateVerifyBill error", ex);
        }

        // The tip names the org field that matches the arrangement class: org for hpdi_taskrule,
        // morg for any other class.
        String orgName = "hpdi_taskrule".equalsIgnoreCase(taskRuleClass)
            ? getOrgName(PARAM_ORG) : getOrgName(PARAM_M_ORG);

        // Each failure path shows a tip, drops CACHE_REFRESH_DATA and returns false without
        // touching CACHE_RULE_ENGINE_RESULT.
        if (tempResult == null) {
            getView().showTipNotification(ResManager.loadKDString("规则引擎调用失败，请稍后重新选择“{0}”。",
                "SummaryVerifyBillReloadSubPage_1", "swc-hpdi-formplugin", orgName));
            getView().getPageCache().remove(CACHE_REFRESH_DATA);
            return false;
        }
        Boolean isSuccess = (Boolean)tempResult.get("success");
        Map<String, Object> dataResult = (Map<String, Object>)tempResult.get("data");
        List<String> msg = new ArrayList<>(10);
        // The precondition check comes first, so its listed activity names replace the generic
        // message from tempResult.
        if (!isSuccess && isExePreConditionError(dataResult, msg)) {
            getView().showTipNotification(msg.get(0));
            getView().getPageCache().remove(CACHE_REFRESH_DATA);
            return false;
        }
        if (!isSuccess) {
            getView().showTipNotification((String)tempResult.get("msg"));
            getView().getPageCache().remove(CACHE_REFRESH_DATA);
            return false;
        }
        // DO_NOT_VERIFY still counts as success. The tip is shown, and the result is cached and
        // refreshed anyway.
        if ("DO_NOT_VERIFY".equalsIgnoreCase((String)tempResult.get("code"))) {
            getView().showTipNotification(ResManager.loadKDString("该{0}的协作任务编排不存在需要手工核定的内容。",
                "SummaryVerifyBillReloadSubPage_3", "swc-hpdi-formplugin", orgName));
        }
        // 缓存规则引擎结果并刷新页面
        getView().getPageCache().put(CACHE_RULE_ENGINE_RESULT,
            SerializationUtils.serializeToBase64(dataResult));
        // The refresh is invoked after the cache write so that setBillData finds the new result.
        this.getView().invokeOperation("refresh");
        return true;
    }

    /**
     * 判断是否因不满足执行前提条件而失败，是则将提示信息放入msg
     */
    private Boolean isExePreConditionError(Map<String, Object> tempResult, List<String> msg) {
        // Looks through data.ruleEngineData, whose entries are keyed by group, for failed entries
        // whose errorDataList.errorData holds code COLLA_RULE_ERROR_001. It collects their actName
        // values and skips blank names. For example, names A and B produce "[A]、[B]" inside the
        // message. It returns TRUE and adds exactly one message to msg only when at least one name
        // was found.
        if (CollectionUtils.isEmpty(tempResult)) {
            return Boolean.FALSE;
        }
        Map<String, Object> ruleEngineData = (Map<String, Object>)tempResult.get("ruleEngineData");
        if (CollectionUtils.isEmpty(ruleEngineData)) {
            return Boolean.FALSE;
        }
        List<String> errorActName = new ArrayList<>(10);
        ruleEngineData.forEach((payRollActGId, result) -> {
            Map<String, Object> actResult = (Map<String, Object>)result;
            if ((Boolean)actResult.get("success")) {
                return;
            }

            Map<String, Object> tempErrorDataMap =
                (Map<String, Object>)actResult.get("errorDataList");
            if (CollectionUtils.isEmpty(tempErrorDataMap)) {
                return;
            }
            List<Map<String, Object>> errorDataList =
                (List<Map<String, Object>>)tempErrorDataMap.get("errorData");
            if (CollectionUtils.isEmpty(errorDataList)) {
                return;
            }
            for (Map<String, Object> errorData : errorDataList) {
                if (!"COLLA_RULE_ERROR_001".equalsIgnoreCase((String)errorData.get("code"))) {
                    continue;
                }
                String actName = (String)errorData.get("actName");
                if (SWCStringUtils.isEmpty(actName)) {
                    continue;
                }
                errorActName.add(actName);
            }
        });
        if (CollectionUtils.isEmpty(errorActName)) {
            return Boolean.FALSE;
        }
        String mergedActName =
            errorActName.stream().map(item -> "[" + item + "]").collect(Collectors.joining("、"));
        msg.add(ResManager.loadKDString("当前人员不满足该协作任务编排{0}的执行前提条件，请重新选择。",
            "SummaryVerifyBillReloadSubPage_2", "swc-hpdi-formplugin",
            mergedActName));
        return Boolean.TRUE;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Only CALLBACK_ORG_CHANGED has any effect. Other callback ids fall through without
        // action.
        final String callBackId = event.getCallBackId();
        switch (callBackId) {
            case CALLBACK_ORG_CHANGED:
                orgPropertyChangedCallBack(event);
                break;
            case "CALLBACK_TASK_RULE_CHANGED":
                break;
            default:
                break;
        }
    }

    /**
     * The confirm's custom value is split on "#" and must give exactly two parts: the org field
     * name and the old org id. Any other shape ends the method before the views are updated. On
     * Yes, it matches an arrangement for the new organisation, restoring the old value when none
     * is found or when the rule engine reload fails. On Cancel, it restores the old value. The two
     * views are updated whenever the split succeeds.
     */
    private void orgPropertyChangedCallBack(MessageBoxClosedEvent event) {
        MessageBoxResult result = event.getResult();
        new SWCPageCache(this.getView());
        final String customVaule = event.getCustomVaule();

        String[] split = customVaule.split("#");
        if (split.length != 2) {
            return;
        }

        String orgFieldName = split[0];
        // Long.valueOf throws NumberFormatException if the second part is not a number.
        Long oldValue = Long.valueOf(split[1]);
        Long newValue = getModel().getDataEntity().getLong(orgFieldName + ".id");
        // The label comes from the current arrangement class, not from the field that changed.
        String orgName = getOrgName();

        IDataModel model = getModel();
        if (MessageBoxResult.Yes.equals(result)) {
            DynamicObject matchRule = getMatchRule(newValue);
            // The writes between beginInit and endInit are made while the model is in its init
            // mode.
            model.beginInit();
            if (matchRule == null) {
                getView().showErrorNotification(ResManager
                    .loadKDString("该{0}不存在已审核且可用的协作任务编排，请新增后再试。",
                        "SummaryVerifyBillViewReloadSubPage_0", "swc-hpdi-formplugin",
                        orgName));
                model.setValue(orgFieldName, oldValue);
                model.setDataChanged(false);
            } else {
                // The arrangement is stored on the bill only after the rule engine succeeded and
                // its result is cached.
                if (reloadSubPage(matchRule.getDynamicObjectType().getName(),
                    matchRule.getLong("id"))) {
                    // 回填匹配到的协作任务编排
                    getModel().setValue(PARAM_TASK_ARRANGE, matchRule);

                } else {
                    getModel().setValue(orgFieldName, oldValue);
                }
            }

            model.endInit();
        }
        if (MessageBoxResult.Cancel.equals(result)) {
            model.beginInit();
            getModel().setValue(orgFieldName, oldValue);
            model.endInit();
            model.setDataChanged(false);
        }
        // These updates also run for results other than Yes and Cancel.
        this.getView().updateView(PARAM_TASK_ARRANGE);
        this.getView().updateView(orgFieldName);
    }

    private Long parseValueId(String valueId) {
        // For example, "15" gives 15L, while "" or "null" in any letter case gives null. Any other
        // non-numeric text throws NumberFormatException.
        if (SWCStringUtils.isEmpty(valueId) || "null".equalsIgnoreCase(valueId)) {
            return null;
        }
        return Long.valueOf(valueId);
    }

    /**
     * With no arrangement on the bill, it clears the version field and every collaruleventry row.
     * Otherwise it sets the class to the arrangement's entity name, copies the stored sourcevid
     * into the version field and rebuilds the rule rows from reData. The views are updated only
     * after endInit so they show the final state.
     */
    private void refreshTaskV(Map<String, Object> reData) {
        IDataModel model = getModel();
        model.beginInit();
        DynamicObject taskRule = model.getDataEntity().getDynamicObject(PARAM_TASK_ARRANGE);
        if (taskRule == null) {
            getModel().setValue(PARAM_TASK_ARRANGE_V, null);
            getModel().deleteEntryData("collaruleventry");
        } else {
            getModel().setValue(PARAM_TASK_ARRANGE_CLASS,
                taskRule.getDataEntityType().getName());
            SWCDataServiceHelper orm = new SWCDataServiceHelper(taskRule.getDataEntityType().getName());
            // The original record is read by id. If it is not found, the version field keeps its
            // previous value and the entry is still rebuilt.
            DynamicObject query =
                orm.queryOriginalOne("id,sourcevid", new QFilter[]{new QFilter("id", "=", taskRule.getLong("id"))});
            if (query != null) {
                getModel().setValue(PARAM_TASK_ARRANGE_V, query.getLong("sourcevid"));
            }
            onTaskRuleVPropertyChanged(reData);
        }
        model.endInit();
        IFormView view = this.getView();
        view.updateView(PARAM_TASK_ARRANGE);
        view.updateView(PARAM_TASK_ARRANGE_V);
        view.updateView("collaruleventry");
    }

    /**
     * When the arrangement changes here, refreshTaskV gets null, so the rebuilt rule entry ends up
     * with no rows: without ruleEngineData no rule key can match.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        super.propertyChanged(event);
        final String name = event.getProperty().getName();
        switch (name) {
            case PARAM_TASK_ARRANGE:
                onTaskRulePropertyChanged(event);
                refreshTaskV(null);
                break;
            case PARAM_ORG:
            case PARAM_M_ORG:
                onOrgPropertyChanged(event);
                break;
            default:
                break;
        }
    }

    /**
     * Only the first ChangeData is read. With no old value, an arrangement is matched straight
     * away. Clearing the field is undone and the user is told it cannot be cleared. Any other
     * change asks the user to confirm, and the answer arrives in orgPropertyChangedCallBack.
     */
    private void onOrgPropertyChanged(PropertyChangedArgs event) {
        String orgFieldName = event.getProperty().getName();
        DynamicObject dataEntity = getModel().getDataEntity();
        long orgId = dataEntity.getLong(orgFieldName + ".id");
        ChangeData[] changeSet = event.getChangeSet();
        ChangeData changeData = changeSet[0];
        DynamicObject oldValueObject = (DynamicObject)changeData.getOldValue();
        DynamicObject newValueObject = (DynamicObject)changeData.getNewValue();
        // 旧值为空时直接匹配协作任务编排
        if (oldValueObject == null) {
            matchTaskRule(orgId);
            return;
        }
        String orgName = getOrgName(orgFieldName);
        IDataModel model = getModel();
        // 不允许清空事业部或管理类组织
        if (newValueObject == null) {
            model.beginInit();
            model.setValue(orgFieldName, oldValueObject);
            model.endInit();
            getView().showTipNotification(
                ResManager.loadKDString("{0}不允许清空。", "SummaryVerifyBillViewReloadSubPage_2",
                    "swc-hpdi-formplugin", orgName));
            getView().updateView(orgFieldName);
            return;
        }
        // The last argument carries the field name and the old org id, which
        // orgPropertyChangedCallBack parses back into two parts.
        getView().showConfirm(ResManager.loadKDString("切换“{0}”，将清除单据信息。确认切换？",
            "SummaryVerifyBillReloadSubPage_0", "swc-hpdi-formplugin", orgName), null,
            MessageBoxOptions.OKCancel, ConfirmTypes.Default,
            new ConfirmCallBackListener(CALLBACK_ORG_CHANGED), null,
            orgFieldName + PayRollActGrpConstants.COLLA_RULE_ID_SEPERATOR + oldValueObject.getString("id"));
    }

    private void matchTaskRule(Long orgId) {
        // Stores null in the arrangement field when no matching arrangement is found.
        getModel().setValue(PARAM_TASK_ARRANGE, getMatchRule(orgId));
    }

    /**
     * 根据任务的种类来获取事业部还是管理类的显示名称
     */
    private String getOrgName() {
        // With no arrangement class yet, the getCollaCtrFunctional flag picks the morg label when
        // true and the org label otherwise.
        DynamicObject dataEntity = getModel().getDataEntity();
        String trClass = dataEntity.getString(PARAM_TASK_ARRANGE_CLASS);
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        String orgName = properties.get(PARAM_ORG).getDisplayName().getLocaleValue();
        String mOrgName = properties.get(PARAM_M_ORG).getDisplayName().getLocaleValue();
        if (SWCStringUtils.isEmpty(trClass)) {
            return HPDICloudCollaHelper.getInstance().getCollaCtrFunctional() ? mOrgName : orgName;
        }
        return "hpdi_taskrule".equalsIgnoreCase(trClass) ? orgName : mOrgName;
    }

    /**
     * 根据orgNumber来获取事业部还是管理类的显示名称
     *
     * @param orgNumber 组织字段标识
     */
    private String getOrgName(String orgNumber) {
        // An empty field key falls back to the label chosen by arrangement class.
        if (SWCStringUtils.isEmpty(orgNumber)) {
            return getOrgName();
        }
        DynamicObject dataEntity = getModel().getDataEntity();
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        return properties.get(orgNumber).getDisplayName().getLocaleValue();
    }

    /**
     * Returns null when the message subscription number is empty or the org id is null or 0.
     * Otherwise the match is delegated together with the current taskarrangeclass, which may be
     * empty.
     */
    private DynamicObject getMatchRule(Long orgId) {
        LOGGER.info("[colla] getMatchRule orgId = {}", orgId);
        // 获得消息接收中心的消息订阅编号
        String msgSubNo = getModel().getDataEntity().getString("orgmsgrecvcenter.msgsubno");
        if (SWCStringUtils.isEmpty(msgSubNo) || orgId == null) {
            return null;
        }
        if (orgId == 0L) {
            return null;
        }
        String taskArrangeClass = getModel().getDataEntity().getString("taskarrangeclass");
        DynamicObject dynamicObject =
            TaskCenterCreateAsyncHelper.getInstance().matchTaskRuleDyobj(msgSubNo, orgId, taskArrangeClass);
        LOGGER.info("[colla] getMatchRule dynamicObject = {}", dynamicObject);
        return dynamicObject;
    }

    /**
     * Always clears collaruleventry first, so every early return leaves the entry empty. It reads
     * the version's rule list, builds class + COLLA_RULE_ID_SEPERATOR + id keys, skipping rows
     * with an empty class or an id of 0, and loads those rules with their sourcevid. A row is
     * added only for a rule whose key is in ruleEngineData and whose sourcevid is not 0. For
     * example, key "T" + separator + "7" with sourcevid 3 adds a row (T, 3).
     */
    private void onTaskRuleVPropertyChanged(Map<String, Object> reData) {
        DynamicObject dataEntity = getModel().getDataEntity();

        long taskRuleVId = dataEntity.getLong("taskarrangev.id");

        this.getModel().deleteEntryData("collaruleventry");

        if (taskRuleVId == 0L) {
            return;
        }
        // 确认协作任务编排的所有协作规则
        String trClass = dataEntity.getString(PARAM_TASK_ARRANGE_CLASS);
        Map<String, Set<Long>> param = ImmutableMap.of(trClass, ImmutableSet.of(taskRuleVId));
        Table<String, Long, DynamicObject> trTable = HPDICloudCollaHelper.getInstance()
            .queryMultiClassObject(param, "id,collaruletype,collarule.id");
        if (trTable == null || CollectionUtils.isEmpty(trTable.values())) {
            return;
        }
        // The query asks for one class and one id, so at most one cell is expected and the first
        // one is taken.
        DynamicObject taskRuleV = trTable.values().stream().findFirst().orElse(null);
        if (taskRuleV == null) {
            return;
        }

        DynamicObjectCollection entry = taskRuleV.getDynamicObjectCollection("entryentity");
        List<String> comboIdList = new ArrayList<>(10);
        for (DynamicObject dynamicObject : entry) {
            String crClass = dynamicObject.getString("collaruletype");
            long crId = dynamicObject.getLong("collarule.id");
            if (!SWCStringUtils.isEmpty(crClass) && crId != 0L) {
                comboIdList.add(
                    crClass + PayRollActGrpConstants.COLLA_RULE_ID_SEPERATOR + crId);
            }
        }
        // 任务编排未配置协作规则则返回
        if (CollectionUtils.isEmpty(comboIdList)) {
            return;
        }
        List<DynamicObject> crObjectList = DataSyncMsgHelper.getInstance()
            .queryCollaRuleData(comboIdList, "id, sourcevid");
        // 不存在协作规则则返回
        if (CollectionUtils.isEmpty(crObjectList)) {
            return;
        }

        Set<String> rulePayRollActGIdSet = new HashSet<>(16);
        if (!CollectionUtils.isEmpty(reData)) {
            Map<String, Object> ruleEngineData =
                (Map<String, Object>)reData.get("ruleEngineData");
            if (!CollectionUtils.isEmpty(ruleEngineData)) {
                rulePayRollActGIdSet = ruleEngineData.entrySet().stream()
                    .map(item -> item.getKey()).collect(Collectors.toSet());
            }
        }

        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        TableValueSetter setter = new TableValueSetter();
        setter.addField("collarulevclass");
        setter.addField("collarulev");
        for (DynamicObject object : crObjectList) {
            String tempCrType = object.getDataEntityType().getName();
            long sourceVid = object.getLong("sourcevid");
            long id = object.getLong("id");
            // 协作规则类型 + 协作规则ID
            String tempKey = tempCrType + PayRollActGrpConstants.COLLA_RULE_ID_SEPERATOR + id;
            // The row stores the rule's class and sourcevid, while the match is made on the rule's
            // own id.
            if (sourceVid != 0L && rulePayRollActGIdSet.contains(tempKey)) {
                setter.addRow(tempCrType, sourceVid);
            }
        }
        model.batchCreateNewEntryRow("collaruleventry", setter);
    }

    private void onTaskRulePropertyChanged(PropertyChangedArgs evt) {
        // The container is shown whenever the new arrangement value is not null and hidden when it
        // is null.
        ChangeData changeSet = evt.getChangeSet()[0];
        DynamicObject newValueObject = (DynamicObject)changeSet.getNewValue();
        if (newValueObject == null) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"rootcontainer"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] {"rootcontainer"});
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        IDataEntityProperty property = event.getProperty();
        property.getName();
    }

    private void beforeTaskRuleF7Select(BeforeF7SelectEvent event) {
        // Limits the arrangement choices to those of the bill's message subscriber that have at
        // least one entry with ismanualverify set to "1".
        List<QFilter> customQFilters = event.getCustomQFilters();
        // 获得消息接收中心的消息订阅编号
        String msgSubNo = getModel().getDataEntity().getString("orgmsgrecvcenter.msgsubno");
        customQFilters
            .add(new QFilter("msgsubscriber.number", "=", msgSubNo).and(new QFilter(
                "entryentity.ismanualverify", "=", "1")));
    }
}
