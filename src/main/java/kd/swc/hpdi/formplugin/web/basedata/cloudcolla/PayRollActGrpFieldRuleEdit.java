/*
 * Drives the field-rule part of the payroll action group form. It builds a tree of payroll
 * actions, their triggers' entity objects and those objects' fields from the entry rows. It caches
 * that tree as JSON under FIELD_RULE_TREE_DATA and opens one policy configuration sub-page per
 * clicked field node, recording node-to-page ids in CACHE_NODE_PAGE_ID_MAP. Binding data, changing
 * payrollact, deleting entry rows and reload callbacks rebuild the tree and reset that map. On the
 * save-type operations it validates each leaf's policy, collects policies from loaded sub-pages,
 * saves them and writes the returned rule ids into the field rule sub-entry. A search box walks
 * the cached tree with a resumable cursor.
 */
package kd.swc.hpdi.formplugin.web.basedata.cloudcolla;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.ruleengine.infos.ResultInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleResultInfo;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabBatchCloseListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.workflow.engine.impl.util.DynamicObjectJsonSerializer;
import kd.swc.hpdi.business.cloudcolla.CollaRuleNodeIdHelper;
import kd.swc.hpdi.business.cloudcolla.PayRollActGrpHelper;
import kd.swc.hpdi.business.cloudcolla.ResultControlHelper;
import kd.swc.hpdi.common.constants.PayRollActGrpConstants;
import kd.swc.hpdi.common.entity.HRPolicyEntity;
import kd.swc.hpdi.common.entity.HRPolicyEntityWrapper;
import kd.swc.hpdi.common.entity.HrRuleDesignEntity;
import kd.swc.hpdi.common.entity.HrUsableRangeEntity;
import kd.swc.hpdi.common.entity.PayRollActSearchEntity;
import kd.swc.hpdi.common.entity.ResponseDTO;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.ReflectUtils;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * Form plugin listening to the rule tree, the tab container, the search box and the rule design
 * text button; the page cache holds all state shared between event callbacks, because the plugin
 * instance holds no fields of its own beyond constants.
 */
public class PayRollActGrpFieldRuleEdit extends AbstractFormPlugin implements TabSelectListener, TreeNodeClickListener,
        SearchEnterListener, ClickListener, RowClickEventListener, PayRollActGrpConstants {

    private static final Log LOGGER = LogFactory.getLog(PayRollActGrpFieldRuleEdit.class);

    /**
     * Custom show-parameter key; initRuleEngineDataCache sets it to "NEW" for copy or change mode,
     * and preHandlerRuleEngineDataId reads it to strip ids from the pre-execution policy before
     * saving.
     */
    public static final String RULE_ENGINE_DATA_MODE = "ruleEngineDataMode";

    /**
     * A new record may be opened in copy or change mode, so the rule-engine mode flag is prepared
     * here as well as after a copy.
     */
    @Override
    public void afterCreateNewData(EventObject eventObject) {
        initRuleEngineDataCache();
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);

        getView().setVisible(Boolean.FALSE, "bar_revise");

        getModel().getDataEntity();
        Boolean isCopy = (Boolean) getView().getFormShowParameter().getCustomParam("iscopy");
        SWCPageCache swcPageCache = new SWCPageCache(getView());
        Boolean isCopyInit = swcPageCache.get("CACHE_IS_COPY_INIT", Boolean.class);
        // CACHE_IS_COPY_INIT makes this run once per page: later rebinds of the same copied form
        // keep whatever organization and policy the user set afterwards instead of resetting them
        // again.
        if (isCopy != null && isCopy && isCopyInit == null) {
            long orgId = RequestContext.getOrCreate().getOrgId();
            getModel().setValue("createorg", orgId);
            getModel().setValue("policy", null);
            swcPageCache.put("CACHE_IS_COPY_INIT", Boolean.TRUE.toString());
        }
    }

    /**
     * Returns early when the form was shown with no custom parameters, so the mode flag stays
     * unset and policies keep their ids on save.
     */
    private void initRuleEngineDataCache() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (customParams == null || customParams.isEmpty()) {
            return;
        }
        getModel().getDataEntity().getString("status");
        Boolean isCopy = (Boolean) customParams.get("iscopy");
        Boolean isChange = (Boolean) customParams.get("isChange");
        // Either flag alone is enough; a missing flag counts as false, so only an explicit TRUE
        // for iscopy or isChange switches to NEW mode and clears the policy field.
        Boolean flag = (isCopy != null && isCopy) || (isChange != null && isChange);
        if (flag) {
            getView().getFormShowParameter().setCustomParam(RULE_ENGINE_DATA_MODE, "NEW");
            getModel().setValue("policy", null);
        }
    }

    /**
     * Copying goes through the same initialisation as creating, so the copy never reuses the
     * source policy reference.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        initRuleEngineDataCache();
    }

    /**
     * Resolves the policy for one tree node, preferring the live sub-page over saved data: if the
     * node's policy page is open and loaded, the in-progress edits are read from it; otherwise the
     * stored sub-entry values are used. An empty map argument is replaced by the cached
     * node-to-page map.
     */
    private HRPolicyEntityWrapper getPolicyByNodeId(String nodeId, Map<String, String> nodePageIdMap) {
        SWCPageCache swcPageCache = new SWCPageCache(getView());
        if (CollectionUtils.isEmpty(nodePageIdMap)) {
            nodePageIdMap = swcPageCache.get("CACHE_NODE_PAGE_ID_MAP", Map.class);
        }
        HRPolicyEntityWrapper wrapper = null;
        if (nodePageIdMap != null && !nodePageIdMap.isEmpty()) {
            LOGGER.info("[payrollactg] nodePageIdMap != null && nodePageIdMap.size() > 0 = {}", nodePageIdMap);
            String pageId = nodePageIdMap.get(nodeId);
            if (!SWCStringUtils.isEmpty(pageId)) {
                IFormView subView = getView().getView(pageId);
                // A page id can outlive its view or refer to a view whose model has not loaded;
                // both cases fall through to the sub-entry lookup below.
                if (null != subView && subView.getModel().isDataLoaded()) {
                    wrapper = PayRollActGrpHelper.getFullHrPolicyFromView(getView(), pageId);
                }
            }
        }
        // 从子分录取数据
        if (null == wrapper) {
            LOGGER.info("[payrollactg] null == hrPolicy = {}", nodeId);
            // Reached when there is no page map, no page for this node, or the page was not
            // loaded, or the view helper returned nothing.
            wrapper = PayRollActGrpHelper.getHrPolicyFromSubEntity(getView(), nodeId);
        }
        return wrapper;
    }

    /**
     * Builds the rule tree on every bind with force=true, so any node-to-page mapping from a
     * previous binding is discarded.
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        try {
            reloadMapRuleTreeView(null, true);
        } catch (IOException ex) {
            throw PayRollActGrpHelper.getDefaultException(ex);
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        String fieldKey = event.getProperty().getName();
        try {
            switch (fieldKey) {
                // Only payrollact changes affect which actions, triggers and fields the tree
                // shows, so only that field rebuilds it.
                case "payrollact":
                    initMapRuleTree(event);
                    break;
                default:
                    break;
            }
        } catch (IOException ex) {
            throw PayRollActGrpHelper.getDefaultException(ex);
        }
    }

    /**
     * Runs the policy save before the platform operation for the four save-type keys; refresh
     * clears the cached focus node and page map because the reloaded form no longer has those
     * sub-pages.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
        FormOperate formOperate = (FormOperate) event.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "save":
            case "formsubmit":
            case "changesave":
            case "auditconfirmchange":
                // An earlier listener may already have cancelled the operation; saving policies
                // then would write rules for a record that is not going to be saved.
                if (event.isCancel()) {
                    return;
                }
                if (beforeSaveOperation(formOperate, operateKey)) {
                    event.setCancel(true);
                }
                break;
            case "refresh":
                IPageCache pageCache = getView().getPageCache();
                // saveChanges is needed after batchRemove so the removal is persisted into the
                // page cache before the refresh runs.
                pageCache.batchRemove(Arrays.asList("CACHE_CURRENT_FIELD_RULE_FOCUS_NODE_ID", "CACHE_NODE_PAGE_ID_MAP"));
                pageCache.saveChanges();
                break;
            default:
                break;
        }
    }

    /**
     * Returns true to cancel the operation. Validation messages do not cancel: they are attached
     * to the operation option as a JSON list and the operation continues without saving any
     * policies. Only a failed policy save or a JSON error shows the generic error and cancels.
     */
    private boolean beforeSaveOperation(FormOperate formOperate, String operateKey) {
        try {
            List<String> batchValidPolicyResultList = getBatchValidPolicyResultList();
            // Non-empty result means at least one required field lacks a rule or a default value
            // is not set properly; policy saving is skipped entirely in that case.
            if (!CollectionUtils.isEmpty(batchValidPolicyResultList)) {
                formOperate.getOption().setVariableValue("batchValidPolicyResultMsgList",
                        SWCJSONUtils.toString(batchValidPolicyResultList));
                return false;
            }
            // 先保存
            if (savePayRollActGroupPolicy(operateKey)) {
                return false;
            }
            getView().showErrorNotification(ResManager
                    .loadKDString("操作出现错误，请联系系统管理员。", "PayRollActGrpEdit_10", "swc-hpdi-formplugin"));
            return true;
        } catch (IOException ex) {
            LOGGER.info("json序列化出现错误", ex);
            getView().showErrorNotification(ResManager
                    .loadKDString("操作出现错误，请联系系统管理员。", "PayRollActGrpEdit_10", "swc-hpdi-formplugin"));
            return true;
        }
    }

    /**
     * 先保存
     */
    private boolean savePayRollActGroupPolicy(String operationKey) throws IOException {

        // 处理执行前规则
        HRPolicyEntity exePreRulePolicy = PayRollActGrpHelper.getExePreRulePolicyFromCache(getView());
        // Sets enable flags on the pre-execution policy before the field-rule policies are
        // gathered; save, submit and change-save disable, audit-confirm-change enables.
        afterGetExePreRulePolicy(exePreRulePolicy, operationKey);

        // 处理字段取值规则
        List<HRPolicyEntityWrapper> fieldRulePolicyList = getFieldRulePolicyList();
        // Assigns fresh rule ids and enable flags to new field-rule policies; the list is mutated
        // in place and the same objects are later written back to the sub-entry.
        afterGetFiledRulePolicyList(fieldRulePolicyList, operationKey);
        // Must run before batchSaveCollaRulePolicy so that, in NEW mode, the pre-execution policy
        // is sent without the ids copied from the source record.
        preHandlerRuleEngineDataId(exePreRulePolicy);

        // 先保存执行前规则和关联字段取值规则
        ResponseDTO<Map<String, Object>> response = PayRollActGrpHelper.batchSaveCollaRulePolicy(exePreRulePolicy,
                fieldRulePolicyList);
        // A failed batch save returns false so beforeSaveOperation shows the error and cancels;
        // nothing has been written back to the form at this point.
        if (!response.isSuccess()) {
            LOGGER.info("[colla] batchSaveCollaRulePoliy error : {}", response.getErrorMsg());
            return false;
        }

        // 更新组合字段取值规则分录
        Map<String, Object> result = response.getResult();
        // The saved field-rule list comes back in the response map under fieldRulePolicyList and
        // is what batchSaveFieldRule persists together with the full data entity.
        List<HRPolicyEntityWrapper> fieldRulePolicyListResult = (List<HRPolicyEntityWrapper>) MapUtils.getObject(result,
                "fieldRulePolicyList");
        ResponseDTO<Map<String, Object>> saveFieldRuleResult = PayRollActGrpHelper.batchSaveFieldRule(fieldRulePolicyListResult,
                getModel().getDataEntity(true));
        if (!saveFieldRuleResult.isSuccess()) {
            LOGGER.info("[colla] batchSaveCollaRulePoliy error : {}", saveFieldRuleResult.getErrorMsg());
            return false;
        }
        // 更新执行前规则分录
        HRPolicyEntity exePreConditionResult = (HRPolicyEntity) MapUtils.getObject(result, "exePreCondition");
        // Writes the id of the saved pre-execution policy back into the form so the next save
        // updates it rather than creating another one.
        PayRollActGrpHelper.writeBackExePreRulePolicyId(getView(), exePreConditionResult);

        // Uses the locally built list, whose wrappers carry the rule ids assigned in
        // afterGetFiledRulePolicyList, to fill the field rule sub-entry rows.
        saveFieldRuleEntry(fieldRulePolicyList);

        return true;
    }

    /**
     * 预处理引擎数据ID
     */
    private void preHandlerRuleEngineDataId(HRPolicyEntity policy) {
        if (policy == null) {
            return;
        }
        // Only the exact value "NEW" triggers id clearing; any other or missing mode leaves the
        // ids untouched.
        String ruleEnginDataMode = (String) getView().getFormShowParameter().getCustomParam(RULE_ENGINE_DATA_MODE);
        if (ruleEnginDataMode != null && "NEW".equals(ruleEnginDataMode)) {
            // Clears the policy id and every rule and usable-range row id, so the saved policy
            // carries no ids from the copied or changed source record.
            policy.setId(null);
            List<HrRuleDesignEntity> entryRuleList = policy.getEntryRuleList();
            if (entryRuleList != null && entryRuleList.size() != 0) {
                entryRuleList.forEach(item -> {
                    item.setId(null);
                });
            }
            List<HrUsableRangeEntity> entryBuList = policy.getEntryBuList();
            if (entryBuList != null && entryBuList.size() != 0) {
                entryBuList.forEach(item -> {
                    item.setId(null);
                });
            }
        }
    }

    /**
     * 更新字段取值规则分录
     */
    private void saveFieldRuleEntry(List<HRPolicyEntityWrapper> fieldRuleDyList) {
        // Nothing to write back when no policies were collected, which happens when no rule page
        // was opened.
        if (CollectionUtils.isEmpty(fieldRuleDyList)) {
            return;
        }
        getView().getPageCache().get("FIELD_RULE_TREE_DATA");
        // Each wrapper's node id encodes the payroll action, trigger and field; these three values
        // identify the sub-entry row that stores the rule id.
        CollaRuleNodeIdHelper nodeIdHelper = CollaRuleNodeIdHelper.getInstance();
        for (HRPolicyEntityWrapper wrapper : fieldRuleDyList) {
            String nodeId = wrapper.getNodeId();
            // Missing parts parse to empty strings, which match no payrollact id, so such wrappers
            // leave the form untouched.
            Map<String, Object> nodeIdParseMap = nodeIdHelper.parseNodeId(nodeId);
            String frPayRollActId = MapUtils.getString(nodeIdParseMap, "actionId", "");
            String frTriggerCollaId = MapUtils.getString(nodeIdParseMap, "operateId", "");
            String fieldKey = MapUtils.getString(nodeIdParseMap, "fieldNumber", "");
            getView().updateView("fieldrulesubentryentity");
            int entryRowCount = getModel().getEntryRowCount("entryentity");
            int row = -1;
            // Finds the first entry row for the node's payroll action; with duplicate actions in
            // the entry only the first row receives the rule.
            for (int i = 0; i < entryRowCount; i++) {
                DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", i);
                if (frPayRollActId.equals(entryRowEntity.getString("payrollact.id"))) {
                    row = i;
                    break;
                }
            }
            if (row != -1) {
                AbstractFormDataModel dataModel = (AbstractFormDataModel) getModel();
                int currentRow = dataModel.getEntryCurrentRowIndex("entryentity");

                // Looks for an existing sub-entry row under parent row with the same action,
                // trigger and field; a non-negative index means update in place, negative means
                // add a row.
                final Integer ruleRowIndex = PayRollActGrpHelper.isPolicyDataExist(getView(), frPayRollActId, frTriggerCollaId, fieldKey, row);
                if (ruleRowIndex >= 0) {
                    // setValue with both sub-row and parent row indexes addresses the sub-entry
                    // row under that parent directly, without moving the current parent row.
                    getModel().setValue("frfieldrule", wrapper.calRuleId(), ruleRowIndex, row);
                } else {
                    // beginInit/endInit wrap the batch insert so the new row is created without
                    // firing change events for each field.
                    dataModel.beginInit();
                    TableValueSetter setter = new TableValueSetter();
                    setter.addField("frpayrollact", new Object[0]);
                    setter.addField("frtriggercolla", new Object[0]);
                    setter.addField("frfieldkey", new Object[0]);
                    setter.addField("frfieldrule", new Object[0]);
                    setter.addRow(
                            new Object[]{frPayRollActId, frTriggerCollaId, fieldKey, wrapper.calRuleId()});
                    // batchCreateNewEntryRow adds rows under the current parent row, so the parent
                    // focus is moved to the matched row first and restored afterwards to keep the
                    // user's selection unchanged.
                    dataModel.setEntryCurrentRowIndex("entryentity", row);
                    dataModel.batchCreateNewEntryRow("fieldrulesubentryentity", setter);
                    dataModel.endInit();
                    dataModel.setEntryCurrentRowIndex("entryentity", currentRow);
                }
            }
        }
        // The rule ids written here come from the save just made, so the form is marked clean to
        // avoid a spurious unsaved-changes prompt.
        getModel().setDataChanged(false);
        getView().updateView("fieldrulesubentryentity");
    }

    /**
     * 在获取字段取值需要保存的规则后, 需要赋值保存的规则
     */
    private void afterGetFiledRulePolicyList(List<HRPolicyEntityWrapper> fieldRulePolicyList, String operationKey) {
        // No-op when there are no policies or no operation key, so enable flags are only touched
        // during a real operation.
        if (CollectionUtils.isEmpty(fieldRulePolicyList) || SWCStringUtils.isEmpty(operationKey)) {
            return;
        }
        // Allocates one id per wrapper up front; wrapper i takes fieldRuleIds[i], and a wrapper
        // that reuses an existing rule skips its slot and keeps its existing rule id.
        long[] fieldRuleIds = PayRollActGrpHelper.newFieldRuleIds(fieldRulePolicyList.size());
        Boolean policyEnable = getPolicyEnable(operationKey);
        for (int i = 0; i < fieldRulePolicyList.size(); i++) {
            HRPolicyEntityWrapper wrapper = fieldRulePolicyList.get(i);

            // A wrapper that reuses an existing rule gets no new id and no enable change, since
            // its policy is not being saved as new.
            if (wrapper.isUseExist()) {
                continue;
            }
            wrapper.setNewFieldRuleId(fieldRuleIds[i]);
            HRPolicyEntity policy = wrapper.getPolicy();
            if (policy == null) {
                continue;
            }
            // The enable flag is pushed to the policy and every rule row so the policy and its
            // rules are always stored with the same state.
            policy.setEnable(policyEnable);
            List<HrRuleDesignEntity> entryRuleList = policy.getEntryRuleList();
            if (CollectionUtils.isEmpty(entryRuleList)) {
                continue;
            }
            for (HrRuleDesignEntity ruleDesignEntity : entryRuleList) {
                ruleDesignEntity.setRuleEnable(policyEnable);
            }
        }
    }

    /**
     * 获取规则是否生效属性
     */
    private Boolean getPolicyEnable(String operationKey) {

        if (SWCStringUtils.isEmpty(operationKey)) {
            return Boolean.FALSE;
        }

        // Only audit-confirm-change and audit yield TRUE; save, submit, change-save and any
        // unknown key yield FALSE, so rules saved before approval stay disabled.
        switch (operationKey) {
            case "save":
            case "formsubmit":
            case "changesave":
                return Boolean.FALSE;
            case "auditconfirmchange":
            case "audit":
                return Boolean.TRUE;
            default:
                return Boolean.FALSE;
        }
    }

    /**
     * 返回 需要保存的规则
     */
    private List<HRPolicyEntityWrapper> getFieldRulePolicyList() throws IOException {
        // Returns an empty list, never null, when the tree cache is empty or no node has a loaded
        // page.
        List<HRPolicyEntityWrapper> resultList = new ArrayList<>(10);

        // 获取缓存数据
        final String fieldRuleCacheData = getPageCache().get("FIELD_RULE_TREE_DATA");
        if (SWCStringUtils.isEmpty(fieldRuleCacheData)) {
            return resultList;
        }

        //操作对象的字段 节点列表
        List<TreeNode> firstLeverTreeNodes = (List<TreeNode>) SWCJSONUtils.cast(fieldRuleCacheData, List.class,
                new Class[]{TreeNode.class});
        // Tree levels are action, entity object, then field or group node, then fields inside the
        // key and other groups; levels three and four are merged so fields at either depth are
        // considered.
        List<TreeNode> secondLeverTreeNodes = PayRollActGrpHelper.getAllChildrenTreeNodeList(firstLeverTreeNodes);
        List<TreeNode> thirdChildrenTreeNodeList = PayRollActGrpHelper.getAllChildrenTreeNodeList(secondLeverTreeNodes);
        List<TreeNode> forthChildrenTreeNodeList = PayRollActGrpHelper.getAllChildrenTreeNodeList(thirdChildrenTreeNodeList);
        // Group nodes at level three are included in the merged list; the loop needs a loaded page
        // for a node before a collected policy replaces the default wrapper.
        forthChildrenTreeNodeList.addAll(thirdChildrenTreeNodeList);
        if (CollectionUtils.isEmpty(forthChildrenTreeNodeList)) {
            return resultList;
        }

        SWCPageCache swcPageCache = new SWCPageCache(getView());
        // Only nodes the user opened have a page id, so only policies edited in this session are
        // saved here; others keep what the sub-entry already stores.
        final Map<String, String> policyPageIdMap = swcPageCache.get("CACHE_NODE_PAGE_ID_MAP", Map.class);
        for (TreeNode treeNode : forthChildrenTreeNodeList) {
            String nodeId = treeNode.getId();

            // Starts as an empty wrapper; only a loaded sub-page replaces it, and a null from the
            // helper is skipped below.
            HRPolicyEntityWrapper wrapper = new HRPolicyEntityWrapper();
            if (!CollectionUtils.isEmpty(policyPageIdMap)) {
                String pageId = policyPageIdMap.get(nodeId);
                if (!SWCStringUtils.isEmpty(pageId)) {
                    IFormView subView = getView().getView(pageId);
                    if (null != subView && subView.getModel().isDataLoaded()) {
                        wrapper = PayRollActGrpHelper.getFullHrPolicyFromView(getView(), pageId);
                    }
                }
            }

            // The node id is set on every kept wrapper so saveFieldRuleEntry can later parse
            // action, trigger and field from it.
            if (null == wrapper) {
                continue;
            }
            wrapper.setNodeId(nodeId);
            // A wrapper reusing an existing rule is kept as-is without naming or range defaults
            // because no new policy is created for it.
            if (wrapper.isUseExist()) {
                resultList.add(wrapper);
                continue;
            }

            HRPolicyEntity policy = wrapper.getPolicy();
            if (policy == null) {
                continue;
            }

            // The record name is required to name the policy; with an empty name the node's policy
            // is skipped rather than saved unnamed.
            String firstName = String.valueOf(getModel().getValue("name"));
            if (SWCStringUtils.isEmpty(firstName)) {
                continue;
            }
            // Names longer than 20 characters are cut to their first 19; a 25-character name keeps
            // 19 characters, a 20-character name stays whole.
            firstName = firstName.substring(0, firstName.length() > 20 ? 19 : firstName.length());

            String secondName = treeNode.getText();
            // Same rule at 10 characters for the node text: a 12-character field name becomes 9
            // characters, a 10-character one stays whole.
            secondName = secondName.substring(0, secondName.length() > 10 ? 9 : secondName.length());

            String prefixName =
                    ResManager.loadKDString("{0}-{1}", "PayRollActGrpEdit_7", "swc-hpdi-formplugin", firstName, secondName);
            // Final name is the localized "{first}-{second}" prefix, a dash, then the policy
            // number without its first five characters, so the number must have at least five
            // characters.
            policy.setName(prefixName + '-' + policy.getNumber().substring(5));
            policy.setPolicyMode("FirstMatch");

            // Every new field policy gets the view's default usable range and first-match mode,
            // overriding whatever the sub-page had.
            List<HrUsableRangeEntity> defaultEntryBuList = PayRollActGrpHelper.getDefaultEntryBuList(getView());
            policy.setEntryBuList(defaultEntryBuList);

            policy.setNodeId(nodeId);

            resultList.add(wrapper);
        }
        return resultList;
    }

    /**
     * 在获取执行前规则时,需要赋值执行状态，
     */
    private void afterGetExePreRulePolicy(HRPolicyEntity exePreRule, String operationKey) {
        if (null == exePreRule || SWCStringUtils.isEmpty(operationKey)) {
            return;
        }
        // Same enable rule as field-rule policies: save-type keys disable, audit-confirm-change
        // enables, and every rule row follows the policy.
        Boolean policyEnable = getPolicyEnable(operationKey);
        exePreRule.setEnable(policyEnable);
        List<HrRuleDesignEntity> entryRuleList = exePreRule.getEntryRuleList();
        if (CollectionUtils.isEmpty(entryRuleList)) {
            return;
        }
        for (HrRuleDesignEntity ruleDesignEntity : entryRuleList) {
            ruleDesignEntity.setRuleEnable(policyEnable);
        }
    }

    /**
     * 参数描述:获取所有需要必填的策略规则请情况
     */
    private List<String> getBatchValidPolicyResultList() throws IOException {

        // Collects two kinds of messages: default-value problems per node, added immediately, and
        // missing required rules, grouped per payroll action at the end.
        List<String> result = new ArrayList<>(10);
        SWCPageCache swcPageCache = new SWCPageCache(getView());

        // Validation runs only when at least one node has a cached page and the tree has leaves;
        // otherwise the empty list lets the save proceed.
        final Map<String, String> nodePageMap = swcPageCache.get("CACHE_NODE_PAGE_ID_MAP", Map.class);
        String fieldRuleTreeStr = getView().getPageCache().get("FIELD_RULE_TREE_DATA");
        List<TreeNode> thirdChildrenTreeNodeList = PayRollActGrpHelper.getAllLeafNodeNodeList(getView());
        if (CollectionUtils.isEmpty(nodePageMap) || CollectionUtils.isEmpty(thirdChildrenTreeNodeList)) {
            return result;
        }
        // 必输的
        Set<TreeNode> mustInputFieldId = new LinkedHashSet<>(16);
        for (TreeNode treeNode : thirdChildrenTreeNodeList) {
            String nodeId = treeNode.getId();

            // Passing the already loaded map avoids re-reading the cache for each leaf; nodes
            // without a loaded page are checked against the stored sub-entry data.
            HRPolicyEntityWrapper wrapper = getPolicyByNodeId(nodeId, nodePageMap);
            Map<String, Object> data = (Map<String, Object>) treeNode.getData();
            if (CollectionUtils.isEmpty(data)) {
                continue;
            }
            // isMustInput comes from the node data built in reloadFieldRuleTree; nodes without
            // data, such as group nodes, are skipped.
            Boolean isMustInput = (Boolean) data.getOrDefault("isMustInput", Boolean.FALSE);

            if (!isMustInput) {
                validateImMustInputPolicy(result, fieldRuleTreeStr, nodeId, wrapper);
                continue;
            }

            // Required nodes without a usable rule go into the ordered set, so each node is
            // reported at most once and in tree order within its action.
            validateMustInputPolicy(result, fieldRuleTreeStr, mustInputFieldId, treeNode, wrapper);
        }
        // Appends the grouped missing-rule messages after the per-node default-value messages.
        result.addAll(parseNotifyString(mustInputFieldId));
        return result;
    }

    /**
     * A required node counts as missing when it has no wrapper, reuses an existing rule with a
     * null or zero id, has no policy, or has neither results nor rule rows. Independently of that,
     * a policy failing validPolicyResults on a field node also adds a default-value message.
     */
    private void validateMustInputPolicy(List<String> result, String fieldRuleTreeStr, Set<TreeNode> mustInputFieldId, TreeNode treeNode,
                                         HRPolicyEntityWrapper wrapper) {
        // 必填字段
        if (wrapper == null) {
            mustInputFieldId.add(treeNode);
            return;
        }
        if (wrapper.isUseExist()) {
            if (wrapper.getExistFieldRuleId() == null || wrapper.getExistFieldRuleId() == 0) {
                mustInputFieldId.add(treeNode);
            }
            return;
        }

        HRPolicyEntity policy = wrapper.getPolicy();
        if (policy == null) {
            mustInputFieldId.add(treeNode);
            return;
        }
        String results = policy.getResults();
        List<HrRuleDesignEntity> entryRuleList = policy.getEntryRuleList();
        // No return follows, so a node with neither results nor rules is both listed as missing
        // and passed to the default-value check below.
        if (SWCStringUtils.isEmpty(results) && CollectionUtils.isEmpty(entryRuleList)) {
            mustInputFieldId.add(treeNode);
        }
        if (!PayRollActGrpHelper.validPolicyResults(policy)) {
            // The path runs from the root action node down to this node, so index 0 is the action,
            // index 1 the entity object and the last element the field itself.
            List<TreeNode> lastChildPath = PayRollActGrpHelper.getChildPathNodesByNodeId(getView(), treeNode.getId(), fieldRuleTreeStr);
            if (CollaRuleNodeIdHelper.getInstance().isField(treeNode.getId())) {
                result.add(ResManager.loadKDString("请按要求填写字段取值设置中“{0}”的“{1}”的“{2}”的“默认值”字段。",
                        "PayRollActGrpEdit_2", "swc-hpdi-formplugin", lastChildPath.get(0).getText(), lastChildPath.get(1).getText(),
                        lastChildPath.get(lastChildPath.size() - 1).getText()));
            }
        }
    }

    /**
     * Optional fields are not required to have a rule, but a policy that exists must still pass
     * validPolicyResults; missing wrappers or policies are accepted silently.
     */
    private void validateImMustInputPolicy(List<String> result, String fieldRuleTreeStr, String nodeId, HRPolicyEntityWrapper wrapper) {
        if (wrapper == null) {
            return;
        }
        HRPolicyEntity policy = wrapper.getPolicy();
        if (policy == null) {
            return;
        }
        if (!PayRollActGrpHelper.validPolicyResults(policy)) {
            List<TreeNode> lastChildPath = PayRollActGrpHelper.getChildPathNodesByNodeId(getView(), nodeId, fieldRuleTreeStr);
            if (CollaRuleNodeIdHelper.getInstance().isField(nodeId)) {
                result.add(ResManager.loadKDString("请按要求填写字段取值设置中“{0}”的“{1}”的“{2}”的“默认值”字段。",
                        "PayRollActGrpEdit_2", "swc-hpdi-formplugin", lastChildPath.get(0).getText(), lastChildPath.get(1).getText(),
                        lastChildPath.get(lastChildPath.size() - 1).getText()));
            }
        }
    }

    /**
     * Groups missing required fields by the payroll action id parsed from each node id and emits
     * one message per action naming all its fields.
     */
    private List<String> parseNotifyString(Set<TreeNode> mustInputFieldId) {
        List<String> result = new ArrayList<>(10);
        if (mustInputFieldId == null || mustInputFieldId.isEmpty()) {
            return result;
        }
        final DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        if (entryEntity == null || entryEntity.isEmpty()) {
            return result;
        }
        // Keys are id strings so they compare with the string action ids parsed from node ids;
        // rows without a payrollact are left out.
        Map<String, DynamicObject> payRollActMap = new HashMap<>(entryEntity.size());
        entryEntity.forEach(item -> {
            DynamicObject tempObj = item.getDynamicObject("payrollact");
            if (tempObj != null) {
                payRollActMap.put(tempObj.getString("id"), tempObj);
            }
        });
        // HashMap keeps the messages in no defined order across actions, while field order within
        // an action follows the set's insertion order.
        Map<String, List<String>> tempResult = new HashMap<String, List<String>>(entryEntity.size());
        CollaRuleNodeIdHelper nodeIdHelper = CollaRuleNodeIdHelper.getInstance();
        for (TreeNode treeNode : mustInputFieldId) {

            // A node id whose action cannot be parsed groups under the empty key, which matches no
            // row and so produces no message.
            String temPayRollActGrpId = nodeIdHelper.parseActionId(treeNode.getId()).orElse("");
            List<String> fieldNames = tempResult.get(temPayRollActGrpId);
            if (fieldNames == null) {
                fieldNames = new ArrayList<String>(10);
            }
            fieldNames.add(treeNode.getText());
            tempResult.put(temPayRollActGrpId, fieldNames);
        }
        // Actions no longer present in the entry are dropped silently, so their missing fields are
        // not reported.
        tempResult.forEach((key, value) -> {
            DynamicObject payRollActg = payRollActMap.get(key);
            if (payRollActg != null) {
                String payRollActName = payRollActg.getString("name");
                // The separator closes one quoted name and opens the next: fields A and B render
                // inside the message template as A”、“B, so each name appears in its own quotes.
                String fileds = value.stream().collect(Collectors.joining("”、“"));

                result.add(ResManager.loadKDString("字段取值设置中，“{0}”的“{1}”未设置字段规则，无法保存。",
                        "PayRollActGrpEdit_11", "swc-hpdi-formplugin", payRollActName, fileds));
            }
        });
        return result;
    }

    /**
     * Registers listeners for the form's controls at creation; registerListeners re-adds some of
     * them later, checking first to avoid duplicates.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        TextEdit ruleDesign = getView().getControl("ruledesignstr");
        ruleDesign.addButtonClickListener(this);

        Tab fieldMapTab = getView().getControl("tabap");
        fieldMapTab.addTabSelectListener(this);

        TreeView fieldRuleTree = getView().getControl("fieldruletree");
        fieldRuleTree.addTreeNodeClickListener(this);

        Search fieldRuleSearch = getView().getControl("fieldrulesearch");
        fieldRuleSearch.addEnterListener(this);
    }

    /**
     * Reads each control's private listener list by reflection and adds this plugin only if it is
     * not already there, because this runs on every tree reload and row deletion and repeated adds
     * would multiply event handling.
     */
    @SuppressWarnings("unchecked")
    private void registerListeners() {
        Tab fieldMapTab = getView().getControl("tabap");
        List<TabSelectListener> tabSelectListeners = (List<TabSelectListener>) ReflectUtils
                .getFieldValue("tabSelectListeners", fieldMapTab);
        // An empty or missing list is treated like one without this plugin, so the listener is
        // added.
        if (tabSelectListeners == null || tabSelectListeners.isEmpty() || !tabSelectListeners.contains(this)) {
            fieldMapTab.addTabSelectListener(this);
        }

        List<TabBatchCloseListener> batchCloseListeners = (List<TabBatchCloseListener>) ReflectUtils
                .getFieldValue("tabBatchCloseListeners", fieldMapTab);
        if (batchCloseListeners != null && !batchCloseListeners.isEmpty() && !batchCloseListeners.contains(this)) {
        }

        // Also listens to fieldmaptree, but treeNodeClick only handles fieldruletree, so clicks
        // there fall to the default branch.
        TreeView fieldMapTree = getView().getControl("fieldmaptree");
        List<TreeNodeClickListener> treeNodeClickListeners = (List<TreeNodeClickListener>) ReflectUtils
                .getFieldValue("treeNodeClickListeners", fieldMapTree);
        if (treeNodeClickListeners == null || treeNodeClickListeners.isEmpty() || !treeNodeClickListeners.contains(this)) {
            fieldMapTree.addTreeNodeClickListener(this);
        }

        TreeView fieldRuleTree = getView().getControl("fieldruletree");
        List<TreeNodeClickListener> ruleTreeNodeClickListeners = (List<TreeNodeClickListener>) ReflectUtils
                .getFieldValue("treeNodeClickListeners", fieldRuleTree);
        if (ruleTreeNodeClickListeners == null || ruleTreeNodeClickListeners.isEmpty()
                || !ruleTreeNodeClickListeners.contains(this)) {
            fieldRuleTree.addTreeNodeClickListener(this);
        }
    }

    /********************************************** Tab监听器 ********************************************************/

    @Override
    public void tabSelected(TabSelectEvent event) {

        // Only the field rule tab reacts; selecting it refocuses and re-clicks the last focused
        // rule node.
        String tabKey = event.getTabKey();
        if (SWCStringUtils.isEmpty(tabKey)) {
            return;
        }
        switch (tabKey) {
            case "fieldruletabpageap":
                selectFieldRuleTabPage();
                break;

            default:
                break;
        }
    }

    /********************************************** 树节点点击事件 ********************************************************/

    @Override
    public void treeNodeClick(TreeNodeEvent event) {
        // Dispatches on the tree's key; only fieldruletree clicks are handled.
        TreeNodeClickListener.super.treeNodeClick(event);
        TreeView treeView = (TreeView) event.getSource();
        String key = treeView.getKey();
        String nodeId = (String) event.getNodeId();
        switch (key) {
            case "fieldruletree":
                clickFieldRuleTree(nodeId);
                break;
            default:
                break;
        }
    }

    /******************************************* 文本控件搜索框事件 ************************************/
    @Override
    public void search(SearchEnterEvent event) {
        // Search input with an empty control key is ignored; only the fieldrulesearch box triggers
        // the tree search.
        Search source = (Search) event.getSource();
        String key = source.getKey();
        if (SWCStringUtils.isEmpty(key)) {
            return;
        }

        switch (key) {
            case "fieldrulesearch":
                searchFieldRule(event.getText());
                break;
            default:
                break;
        }
    }


    /***************************************** ClientCallBack事件监听器 ******************************************/
    @Override
    public void clientCallBack(ClientCallBackEvent event) {
        super.clientCallBack(event);
        String name = event.getName();

        // Any callback whose name starts with CALLBACK_RELOAD_MAP_RULE_TREE rebuilds the tree; a
        // name ending in CLEAR, such as CALLBACK_RELOAD_MAP_RULE_TREE_CLEAR, also forces the page
        // map to be dropped, while others keep map entries whose nodes are still at level three.
        if (name.startsWith("CALLBACK_RELOAD_MAP_RULE_TREE")) {
            try {
                reloadMapRuleTreeView(null, name.endsWith("CLEAR"));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /********************************************** 分录行监听器 ********************************************************/

    @Override
    public void afterAddRow(AfterAddRowEventArgs event) {
        // 字段映射关系分录
        if (SWCStringUtils.equals("fieldmapviewentryentity", event.getEntryProp().getName())) {
        }
        // 组合关联列表分录
        if (SWCStringUtils.equals("entryentity", event.getEntryProp().getName())) {
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs event) {
        // Called first so listeners are present before the tree is rebuilt.
        registerListeners();
        // 字段映射关系分录
        if (SWCStringUtils.equals("fieldmapviewentryentity", event.getEntryProp().getName())) {
            return;
        }
        // 组合关联列表分录
        if (SWCStringUtils
                .equals("entryentity", event.getEntryProp().getName())) {
            // After deleting an action row the tree is rebuilt from the remaining rows with force,
            // so pages of removed actions are forgotten.
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            try {
                reloadMapRuleTreeView(entryEntity, true);
            } catch (IOException ex) {
                throw PayRollActGrpHelper.getDefaultException(ex);
            }
        }

    }

    /********************************************** 分录行监听器 结束 ********************************************************/

    /********************************************** 公共操作 ********************************************************/

    protected void createFieldRulePolicyCache() {

    }

    /**
     * 进入此页面的状态
     */
    private OperationStatus getPageStatus() {
        // Decides whether the policy sub-page opens editable (ADDNEW) or read-only (VIEW) based on
        // record state, history mode and the user's permission on this form.
        String string = getModel().getDataEntity().getString("status");
        String formId = getView().getFormShowParameter().getFormId();

        // Permission check for the current user on this form id with the fixed permission item id;
        // either this permission or the form itself being in ADDNEW status allows editing below.
        final boolean isHaveModifyPerm = SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), formId,
                "4715a0df000000ac");

        OperationStatus pageStatus = getView().getFormShowParameter().getStatus();
        // On a history page, editing is allowed only for a change request or a record whose
        // datastatus is "-3", each combined with the permission-or-new rule; everything else is
        // read-only.
        if (BaseDataHisHelper.isHisPage(getView())) {
            Boolean isChange = (Boolean) getView().getFormShowParameter().getCustomParams().get("isChange");
            if (null != isChange && isChange && (isHaveModifyPerm || OperationStatus.ADDNEW.equals(pageStatus))) {
                return OperationStatus.ADDNEW;
            }
            String dataStatus = getModel().getDataEntity().getString("datastatus");
            if ("-3".equals(dataStatus) && (isHaveModifyPerm || OperationStatus.ADDNEW.equals(pageStatus))) {
                return OperationStatus.ADDNEW;
            }
            return OperationStatus.VIEW;
        }

        // Outside history pages only status "A" (case-insensitive) with permission or a new form
        // gives ADDNEW; every other status opens the rule page read-only.
        if ("A".equalsIgnoreCase(string) && (isHaveModifyPerm || OperationStatus.ADDNEW.equals(pageStatus))) {
            return OperationStatus.ADDNEW;
        } else {
            return OperationStatus.VIEW;
        }
    }

    /**
     * 选中字段取值规则tab
     */
    private void selectFieldRuleTabPage() {
        // The detail tab is switched to ruledetail before refocusing, so the re-opened rule page
        // appears in the visible tab.
        TreeView ruleView = getControl("fieldruletree");
        Tab setDetail = getControl("setdetail");
        setDetail.selectTab("ruledetail");
        setDetail.activeTab("ruledetail");
        // Uses the tree's current focus; an empty focus makes focusNodeById pick the first leaf
        // and click it.
        String focusNodeId = ruleView.getTreeState().getFocusNodeId();
        focusFieldRuleNodeById(focusNodeId, Boolean.TRUE);

    }

    /**
     * 重新加载字段取值规则树
     */
    private void reloadMapRuleTreeView(DynamicObjectCollection entryEntity, boolean isForce) throws IOException {
        // Step order matters: listeners are re-registered, the tree is rebuilt and cached, then
        // the third-level ids are read from that fresh cache to prune the page map.
        registerListeners();
        DynamicObjectCollection reloadData = entryEntity;
        if (CollectionUtils.isEmpty(reloadData)) {
            reloadData = getModel().getEntryEntity("entryentity");
        }

        // Maps payroll action id to trigger id to trigger attributes; reloadFieldRuleTree skips
        // actions and triggers whose isMust attribute is true.
        Map<Long, Map<Long, Map<String, Object>>> fieldMap =
                PayRollActGrpHelper.getAllTriggerCollaIsFiledMaps(reloadData);
        // 字段取值规则树
        reloadFieldRuleTree(reloadData, fieldMap);

        // 清除无用的页面
        List<String> fieldRuleThirdNodeList = getFieldRuleThirdNodeList();
        // With isForce true the node-to-page map is dropped entirely, so the next click on any
        // node opens a new sub-page.
        clearPolicyTabPages(fieldRuleThirdNodeList, isForce);

        // Ensures the field rule tab is active and selected after each rebuild.
        Tab control = getView().getControl("tabap");
        String currentTab = control.getCurrentTab();
        if (!"fieldruletabpageap".equalsIgnoreCase(currentTab)) {
            control.activeTab("fieldruletabpageap");
        }
        control.selectTab("fieldruletabpageap");
    }


    /**
     * 清除无用的节点 仅在当前需要强制删除, 或者根据需要删除的删除
     */
    private void clearPolicyTabPages(List<String> nodeIdList, boolean isForce) {
        // Force mode skips inspecting tabs and clears the whole map.
        if (isForce) {
            getPageCache().remove("CACHE_NODE_PAGE_ID_MAP");
            return;
        }
        // With no open policy tabs or no third-level nodes there is nothing to keep, so the map is
        // removed.
        Tab policyTab = getView().getControl("policytabap");
        List<Control> items = policyTab.getItems();
        if (CollectionUtils.isEmpty(items) || CollectionUtils.isEmpty(nodeIdList)) {
            getPageCache().remove("CACHE_NODE_PAGE_ID_MAP");
            return;
        }

        // Keeps only entries whose node id is still among the current third-level ids; for example
        // a map {n1:p1, n2:p2} with ids [n1] becomes {n1:p1}.
        SWCPageCache swcPageCache = new SWCPageCache(getView());
        Map<String, String> map = swcPageCache.get("CACHE_NODE_PAGE_ID_MAP", Map.class);
        if (CollectionUtils.isEmpty(nodeIdList) && !CollectionUtils.isEmpty(map)) {
            map.clear();
        }

        if (!CollectionUtils.isEmpty(map) && !CollectionUtils.isEmpty(nodeIdList)) {
            for (String nodeId : new ArrayList<>(map.keySet())) {
                if (!nodeIdList.contains(nodeId)) {
                    map.remove(nodeId);
                }
            }
        }
        // The pruned map must be put back explicitly because it is a deserialized copy of the
        // cached value.
        swcPageCache.put("CACHE_NODE_PAGE_ID_MAP", map);
    }

    /**
     * 获取字段取值列表第3层级节点
     */
    private List<String> getFieldRuleThirdNodeList() throws IOException {
        // Returns null when the tree cache is empty and an empty list when the tree has no
        // third-level nodes; callers treat both as empty.
        List<String> nodeIdList = new ArrayList<>(10);
        // 获取缓存数据
        final String fieldRuleCacheData = getPageCache().get("FIELD_RULE_TREE_DATA");
        if (SWCStringUtils.isEmpty(fieldRuleCacheData)) {
            return null;
        }
        //操作对象的字段 节点列表
        List<TreeNode> firstLeverTreeNodes = (List<TreeNode>) SWCJSONUtils.cast(fieldRuleCacheData, List.class,
                new Class[]{TreeNode.class});
        // Descends two levels, from action nodes through entity object nodes, to collect
        // level-three ids, which include group node ids.
        List<TreeNode> secondLeverTreeNodes = PayRollActGrpHelper.getAllChildrenTreeNodeList(firstLeverTreeNodes);
        List<TreeNode> thirdChildrenTreeNodeList = PayRollActGrpHelper.getAllChildrenTreeNodeList(secondLeverTreeNodes);
        if (!CollectionUtils.isEmpty(thirdChildrenTreeNodeList)) {
            nodeIdList = thirdChildrenTreeNodeList.stream().map(TreeNode::getId).collect(Collectors.toList());
        }
        return nodeIdList;
    }

    /**
     * 字段取值字段变化监听器, 初始化字段取值规则树
     */
    private void initMapRuleTree(PropertyChangedArgs args) throws IOException {
        // A property change with no change rows does not rebuild.
        ChangeData[] changeSet = args.getChangeSet();
        if (null == changeSet || changeSet.length < 1) {
            return;
        }
        reloadMapRuleTreeView(null, true);
    }

    /**
     * 重新刷新执行前规则缓存
     */
    private void reloadExePreRuleDesignCache() {
        // Rebuilds CACHE_RULE_DESIGN_DATA from the entry rows; with no rows the previous cache is
        // left as it was.
        final DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }

        SWCPageCache swcPageCache = new SWCPageCache(getView());
        // The previous map lets rows that only keep a rule number, with no rule design object,
        // retain their earlier cached JSON.
        final Map<String, String> lastCacheMap = swcPageCache.get("CACHE_RULE_DESIGN_DATA", Map.class);
        Map<String, String> cacheDataMap = new HashMap<>(16);

        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            DynamicObject ruleDesignDy = dynamicObject.getDynamicObject("ruledesign");
            String ruleNumber = dynamicObject.getString("ruledesignnumber");
            // A row with a rule design object is re-serialized and its display text and number are
            // written back; the dirty flag is reset after each write so this refresh does not
            // count as a user change.
            if (null != ruleDesignDy) {
                HrRuleDesignEntity rule = HrRuleDesignEntity.fromDynamicObject(ruleDesignDy);
                String number = rule.getRuleNumber();
                cacheDataMap.put(number, rule.toJson());

                if (!SWCStringUtils.isEmpty(number)) {
                    getModel().setValue("ruledesignstr",
                            PayRollActGrpHelper.formatRuleConditionInfo(rule.getFilterCondition()), i);
                    getModel().setValue("ruledesignnumber", number, i);
                    getModel().setDataChanged(false);
                }
            } else if (!SWCStringUtils.isEmpty(ruleNumber) && !CollectionUtils.isEmpty(lastCacheMap)) {
                // Rows whose number has no earlier cache entry are stored with a null value.
                cacheDataMap.put(ruleNumber, lastCacheMap.get(ruleNumber));
            }
        }

        swcPageCache.put("CACHE_RULE_DESIGN_DATA", cacheDataMap);
    }

    /**
     * 刷新字段取值规则树
     */
    private void reloadFieldRuleTree(DynamicObjectCollection dyList,
                                     Map<Long, Map<Long, Map<String, Object>>> fieldMap) throws IOException {
        // Clears existing nodes first so a rebuild never duplicates nodes.
        TreeView filedRuleTreeView = getView().getControl("fieldruletree");
        filedRuleTreeView.deleteAllNodes();
        // Without rows, a field map, a scene or a template, the cache entry is cleared so later
        // searches and validation see no tree.
        if (CollectionUtils.isEmpty(dyList) || CollectionUtils.isEmpty(fieldMap)
                || PayRollActGrpHelper.isValueNull(getView(), "scene") || PayRollActGrpHelper
                .isValueNull(getView(), "payrollactgtpl")) {
            getView().getPageCache().put("FIELD_RULE_TREE_DATA", null);
            return;
        }
        // Collects distinct trigger ids across all rows so every trigger record is fetched in one
        // query instead of once per row.
        List<Long> triggerIds =
                dyList.stream().filter(dy -> !CollectionUtils.isEmpty(dy.getDynamicObjectCollection("payrollact.entryentity")))
                        .flatMap(dy -> dy.getDynamicObjectCollection("payrollact.entryentity").stream()
                                .map(en -> en.getLong("triggercolla.id")))
                        .distinct()
                        .collect(Collectors.toList());
        // triggerMap indexes the fetched triggers by id; a trigger missing from the result is
        // skipped when building its node.
        DynamicObject[] query = PayRollActGrpHelper.getTriggerListByIds(triggerIds);
        Map<Long, DynamicObject> triggerMap = new HashMap<Long, DynamicObject>();
        if (null != query && query.length > 0) {
            for (DynamicObject temp : query) {
                triggerMap.put(temp.getLong("id"), temp);
            }
        }
        // Remembers the first field node created, exe-param nodes before entity fields, as the
        // default focus after the tree is added.
        TreeNode focusNode = null;
        List<TreeNode> nodes = new ArrayList<>(10);
        CollaRuleNodeIdHelper nodeIdHelper = CollaRuleNodeIdHelper.getInstance();
        // Each row yields a level-one node; it is skipped when its action has no field map or
        // every trigger of that action has isMust true.
        for (DynamicObject newValue : dyList) {
            Long payRollActId = newValue.getLong("payrollact.id");
            Map<Long, Map<String, Object>> map = fieldMap.get(payRollActId);
            if (map == null) {
                continue;
            }
            if (!isFieldRule(map)) {
                continue;
            }
            // Level-one nodes are disabled headers carrying the action's JSON as data; only leaves
            // are meant to be clicked.
            TreeNode firstLevelTreeNode =
                    new TreeNode(null, nodeIdHelper.genActionNodeId(payRollActId), newValue.getString("payrollact.name"));
            firstLevelTreeNode.setDisabled(true);
            firstLevelTreeNode.setColor("black");
            firstLevelTreeNode.setData(DynamicObjectJsonSerializer
                    .convertDynamicObjectToJson(newValue.getDynamicObject("payrollact")));
            firstLevelTreeNode.setIsOpened(true);
            DynamicObjectCollection secondLever = newValue.getDynamicObjectCollection("payrollact.entryentity");

            if (CollectionUtils.isEmpty(secondLever)) {
                continue;
            }

            // Each trigger becomes a level-two node for its entity object, unless the trigger is
            // absent from the map, marked isMust, not fetched or has no entity object.
            for (DynamicObject dynamicObject : secondLever) {
                Long triggerCollaId = dynamicObject.getLong("triggercolla.id");
                if (map.get(triggerCollaId) == null) {
                    continue;
                }
                // Triggers marked isMust get no level-two node, matching isFieldRule's rule.
                boolean isMust = (boolean) map.get(triggerCollaId).get("isMust");
                if (isMust) {
                    continue;
                }
                dynamicObject.getDataEntityType();
                DynamicObject queryOne = triggerMap.get(triggerCollaId);
                if (null == queryOne) {
                    continue;
                }

                DynamicObject dyobj = queryOne.getDynamicObject("entityobject");
                if (null == dyobj) {
                    continue;
                }
                final Object objeId = dyobj.getPkValue();
                String objectNumber = String.valueOf(objeId);
                String name = dyobj.getString("name");
                // The object node id combines action id, trigger id and the entity object's
                // primary key, so the same object under two triggers gets two distinct nodes.
                TreeNode secondLevelTreeNode =
                        new TreeNode(firstLevelTreeNode.getId(),
                                nodeIdHelper.genOperateObjectNodeId(payRollActId, triggerCollaId, objectNumber), name);
                secondLevelTreeNode.setDisabled(true);
                secondLevelTreeNode.setColor("black");
                secondLevelTreeNode.setIsOpened(true);
                secondLevelTreeNode.setData(DynamicObjectJsonSerializer.convertDynamicObjectToJson(dyobj));
                // Exe parameters become leaf nodes directly under the object node, before entity
                // fields; their data also carries isShowRuleList from pissetrule and isExeParam
                // true.
                DynamicObjectCollection exeParamEntryEntity = queryOne.getDynamicObjectCollection("exeparamentryentity");
                for (DynamicObject exeParam : exeParamEntryEntity) {
                    String pFieldKey = exeParam.getString("pfieldkey");
                    String pFieldName = exeParam.getString("pfieldname");
                    exeParam.getString("pfieldtype");
                    boolean pIsMustInput = exeParam.getBoolean("pismustinput");
                    boolean pIsSetRule = exeParam.getBoolean("pissetrule");
                    // The must-input flag is encoded into the node id as well as the node data, so
                    // it can later be parsed from the id alone.
                    String thirdLevelNodeId =
                            nodeIdHelper.genExeParamNodeId(payRollActId, triggerCollaId, objectNumber, pFieldKey,
                                    pIsMustInput);
                    TreeNode fieldNode = new TreeNode(secondLevelTreeNode.getId(), thirdLevelNodeId, pFieldName);
                    Map<String, Object> thirdLevelData = new HashMap<>(16);
                    fieldNode.setData(thirdLevelData);
                    thirdLevelData.put("property", pFieldKey);
                    thirdLevelData.put("isShowRuleList", pIsSetRule);
                    thirdLevelData.put("isExeParam", Boolean.TRUE);
                    if (pIsMustInput) {
                        thirdLevelData.put("isMustInput", Boolean.TRUE);
                        fieldNode.setIcon("mustinput");
                    } else {
                        thirdLevelData.put("isMustInput", Boolean.FALSE);
                        fieldNode.setIcon("notmustinput");
                    }
                    // 获取第一个节点，默认进行选中
                    if (focusNode == null) {
                        // Only set once, so the focus lands on the first leaf of the first object
                        // that produced any.
                        focusNode = fieldNode;
                    }
                    secondLevelTreeNode.addChild(fieldNode);
                }
                // The entity's metadata is looked up by the entity object's number, then each
                // configured field key is resolved against its properties.
                final MainEntityType entityType = EntityMetadataCache.getDataEntityType(dyobj.getString("number"));
                final DataEntityPropertyCollection properties = entityType.getProperties();
                final DynamicObjectCollection object = queryOne.getDynamicObjectCollection("paramentryentity");


                List<TreeNode> keyTreeNodeList = new ArrayList<>(10);
                List<TreeNode> normalTreeNodeList = new ArrayList<>(10);
                List<TreeNode> otherTreeNodeList = new ArrayList<>(10);

                // Group nodes for key fields and other fields are created for every object but
                // attached only if they receive children.
                TreeNode normalNode =
                        new TreeNode(secondLevelTreeNode.getId(),
                                nodeIdHelper.genNormalFieldNodeId(payRollActId, triggerCollaId, objectNumber),
                                ResManager.loadKDString("其他字段", "PayRollActGrpEdit_15", "swc-hpdi-formplugin"));
                TreeNode keyNode =
                        new TreeNode(secondLevelTreeNode.getId(),
                                nodeIdHelper.genKeyFieldNodeId(payRollActId, triggerCollaId, objectNumber),
                                ResManager.loadKDString("关键字段", "PayRollActGrpEdit_14", "swc-hpdi-formplugin"));

                // Field keys not present in the entity metadata are skipped, so stale
                // configuration produces no node.
                for (DynamicObject dyo : object) {
                    final IDataEntityProperty property =
                            properties.get(dyo.getString("fieldkey"));
                    if (property == null) {
                        continue;
                    }
                    String fieldGroup = dyo.getString("fieldgroup");

                    final String fieldNumber = property.getName();
                    String displayName = Optional.ofNullable(property.getDisplayName()).orElseGet(() -> new LocaleString(""))
                            .toString();
                    // A field is must-input only when it is a FieldProp or BasedataProp flagged
                    // required; other property kinds always count as optional.
                    boolean isMustInput = ((property instanceof FieldProp) && ((FieldProp) property).isMustInput()) || ((property
                            instanceof BasedataProp) && ((BasedataProp) property).isMustInput());
                    final String thirdLevelNodeId =
                            nodeIdHelper.genObjectFieldNodeId("L3", payRollActId, triggerCollaId, objectNumber, fieldNumber,
                                    isMustInput);

                    TreeNode fieldNode =
                            new TreeNode(secondLevelTreeNode.getId(), thirdLevelNodeId, displayName);

                    Map<String, Object> thirdLevelData = new HashMap<>(16);
                    fieldNode.setData(thirdLevelData);
                    thirdLevelData.put("property", property.getName());

                    if (isMustInput) {
                        thirdLevelData.put("isMustInput", Boolean.TRUE);
                        fieldNode.setIcon("mustinput");
                    } else {
                        thirdLevelData.put("isMustInput", Boolean.FALSE);
                        fieldNode.setIcon("notmustinput");
                    }
                    // 获取第一个节点，默认进行选中
                    if (focusNode == null) {
                        focusNode = fieldNode;
                    }
                    // fieldgroup "1" moves the field under the key group and "2" under the other
                    // group, regenerating its id at level L4 (keeping the L3 id if regeneration
                    // fails); any other value leaves it directly under the object node.
                    if ("1".equalsIgnoreCase(fieldGroup)) {
                        fieldNode.setId(nodeIdHelper.reGen(thirdLevelNodeId, "L4").orElse(thirdLevelNodeId));
                        fieldNode.setParentid(keyNode.getId());
                        keyNode.setIsOpened(true);
                        keyNode.setDisabled(true);
                        keyNode.setColor("black");
                        keyTreeNodeList.add(fieldNode);
                    } else if ("2".equalsIgnoreCase(fieldGroup)) {
                        fieldNode.setId(nodeIdHelper.reGen(thirdLevelNodeId, "L4").orElse(thirdLevelNodeId));
                        fieldNode.setParentid(normalNode.getId());
                        normalNode.setIsOpened(true);
                        normalNode.setDisabled(true);
                        normalNode.setColor("black");
                        normalTreeNodeList.add(fieldNode);
                    } else {
                        otherTreeNodeList.add(fieldNode);
                    }
                }
                // Key group first, then other group, then ungrouped fields, so the tree order is
                // fixed regardless of configuration order.
                if (!CollectionUtils.isEmpty(keyTreeNodeList)) {
                    keyNode.addChildren(keyTreeNodeList);
                    secondLevelTreeNode.addChild(keyNode);
                }
                if (!CollectionUtils.isEmpty(normalTreeNodeList)) {
                    normalNode.addChildren(normalTreeNodeList);
                    secondLevelTreeNode.addChild(normalNode);
                }
                if (!CollectionUtils.isEmpty(otherTreeNodeList)) {
                    secondLevelTreeNode.addChildren(otherTreeNodeList);
                }
                // Object nodes without children and action nodes without objects are dropped, so
                // every kept branch ends in at least one field.
                if (!CollectionUtils.isEmpty(secondLevelTreeNode.getChildren())) {
                    firstLevelTreeNode.addChild(secondLevelTreeNode);
                }
            }
            if (!CollectionUtils.isEmpty(firstLevelTreeNode.getChildren())) {
                nodes.add(firstLevelTreeNode);
            }
        }
        // 保存数据到缓存
        getView().getPageCache().put("FIELD_RULE_TREE_DATA", SWCJSONUtils.toString(nodes));
        // The cache is written before the nodes are added so search, validation and focus lookups
        // read the same structure the tree shows.
        filedRuleTreeView.addNodes(nodes);
        filedRuleTreeView.focusNode(focusNode);
    }

    /**
     * True when at least one trigger's isMust is false; a missing isMust counts as true. For {t1:
     * isMust true, t2: isMust false} the count is 1, so the action gets a tree node.
     */
    private Boolean isFieldRule(Map<Long, Map<String, Object>> map) {
        if (CollectionUtils.isEmpty(map)) {
            return Boolean.FALSE;
        }
        long count = map.entrySet().stream().filter(ma -> !MapUtils.getBoolean(ma.getValue(), "isMust", Boolean.TRUE)).count();
        return count > 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Returns false only when the node is a field node whose policy fails validPolicyResults,
     * after showing a tip naming action, object and field; empty ids, missing wrappers and
     * non-field nodes pass.
     */
    private boolean validPolicyResultsAndNotify(String nodeId) {
        if (SWCStringUtils.isEmpty(nodeId)) {
            return true;
        }
        // Null map makes getPolicyByNodeId read the cached node-to-page map itself.
        HRPolicyEntityWrapper wrapper = getPolicyByNodeId(nodeId, null);

        if (wrapper == null) {
            return true;
        }

        // Non-field nodes with invalid results still return true below, so only field nodes can
        // block navigation.
        if (!PayRollActGrpHelper.validPolicyResults(wrapper.getPolicy())) {
            List<TreeNode> lastChildPath = PayRollActGrpHelper.getChildPathNodesByNodeId(getView(), nodeId);
            if (CollaRuleNodeIdHelper.getInstance().isField(nodeId)) {
                getView().showTipNotification(ResManager.loadKDString("请按要求填写字段取值设置中“{0}”的“{1}”的“{2}”的“默认值”字段。",
                        "PayRollActGrpFieldRuleEdit_0", "swc-hpdi-formplugin", lastChildPath.get(0).getText(),
                        lastChildPath.get(1).getText(), lastChildPath.get(lastChildPath.size() - 1).getText()));
                return false;
            }
        }
        return true;
    }

    /**
     * 字段取值规则树-点击规则树的节点
     */
    private void clickFieldRuleTree(String nodeId) {
        // Entry point for every rule tree click, including the simulated clicks from search and
        // refocusing.
        LOGGER.info("AbstractPayRollActGrpEdit.clickFieldRuleTree,nodeId = {}", nodeId);
        if (SWCStringUtils.isEmpty(nodeId)) {
            return;
        }
        // The clicked node's action must match an entry row; a node whose action has no row is
        // ignored.
        Integer index = PayRollActGrpHelper.getRowIndexByPayRollActId(getView(),
                CollaRuleNodeIdHelper.getInstance().parseActionId(nodeId).orElse(""));
        if (index == null) {
            return;
        }

        String lastNodeId = getPageCache().get("CACHE_CURRENT_FIELD_RULE_FOCUS_NODE_ID");
        // Leaving a node whose policy is incomplete is refused: focus snaps back to that node
        // without a click, so its page stays as it was and the new node is not opened. On the
        // first click lastNodeId is null, which passes.
        if (!nodeId.equals(lastNodeId) && !validPolicyResultsAndNotify(lastNodeId)) {
            focusFieldRuleNodeById(lastNodeId, Boolean.FALSE);
            return;
        }

        // Header and group nodes stop here, so the remembered focus always points at a field node.
        if (!CollaRuleNodeIdHelper.getInstance().isField(nodeId)) {
            return;
        }
        // Stored before opening the page so the next click validates this node on leaving it.
        getPageCache().put("CACHE_CURRENT_FIELD_RULE_FOCUS_NODE_ID", nodeId);

        DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", index);
        if (null == entryRowEntity) {
            return;
        }
        // Opens the node's policy page or activates it if already open.
        filedRulePageFlexShowPage(nodeId);
    }

    /**
     * 查询关联组合字段规则
     */
    private void searchFieldRule(String searchText) {
        // Search text, last text and cursor are bundled into one object; the cursor lives in
        // CACHE_FIELD_RULE_SEARCH_DATA so repeated Enter presses step through matches.
        PayRollActSearchEntity search =
                beforeDoTreeSearch(searchText, "FIELD_RULE_TREE_DATA", "CACHE_FIELD_RULE_SEARCH_DATA", "fieldruletree");
        Integer resultindex = doTreeSearch(search);
        afterDoTreeSearch(search, resultindex, "CACHE_FIELD_RULE_SEARCH_DATA");
    }

    /**
     * 树型节点公共查询->执行搜索后续操作
     */
    private void afterDoTreeSearch(PayRollActSearchEntity search, Integer resultindex, String cacheName) {
        // No further match clears the cursor cache, so the next search with the same text starts
        // again from the top.
        if (null == resultindex) {
            clearTreeNodeSearchCache(cacheName);
            getView().showTipNotification(
                    ResManager.loadKDString("没有更多搜索结果。", "PayRollActGrpFieldRuleEdit_1", "swc-hpdi-formplugin"));
            return;
        }
        // resultindex indexes the flattened node list built in beforeDoTreeSearch, so it is valid
        // for that list only.
        TreeNode treeNode = search.getTreeNodeList().get(resultindex);
        TreeView treeView = getView().getControl(search.getTreeName());
        treeView.focusNode(treeNode);
        treeView.expand(treeNode.getId());
        // Simulating a click routes the hit through clickFieldRuleTree, which validates the
        // previous node and opens the rule page.
        treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
        // Saves the text and hit index so the next search with the same text resumes after this
        // hit.
        setTreeNodeSearchCache(cacheName, search.getSearchText(), resultindex);
    }


    /**
     * 树型节点公共查询->保存本次查询的缓存信息
     */
    private void setTreeNodeSearchCache(String cahceName, String searchText, Integer currentResultIndex) {
        // Cached as a map with lastSearchText and currentResultIndex, the two keys
        // beforeDoTreeSearch reads back.
        Map<String, Object> cacheMap = new HashMap<>();
        cacheMap.put("lastSearchText", searchText);
        cacheMap.put("currentResultIndex", currentResultIndex);
        SWCPageCache swcPageCache = new SWCPageCache(getView());
        swcPageCache.put(cahceName, cacheMap);
    }

    /**
     * 树型节点公共查询->清空缓存
     */
    private void clearTreeNodeSearchCache(String cahceName) {
        // Putting null resets the search state for this cache name.
        SWCPageCache swcPageCache = new SWCPageCache(getView());
        swcPageCache.put(cahceName, null);
    }

    /**
     * 树型节点公共查询->查询前准备工作
     */
    private PayRollActSearchEntity beforeDoTreeSearch(String searchText, String treeDataCacheName, String searchDataCacheName,
                                                      String treeName) {
        // Builds the search object from the cached tree JSON and the previous search state; a JSON
        // failure is logged and raised as a business exception.
        SWCPageCache pageCache = new SWCPageCache(getView());
        List<TreeNode> treeNodes = null;
        PayRollActSearchEntity search = new PayRollActSearchEntity();
        try {
            String treeDataCache = getView().getPageCache().get(treeDataCacheName);
            if (!SWCStringUtils.isEmpty(treeDataCache)) {
                treeNodes =
                        (List<TreeNode>) SWCJSONUtils.cast(treeDataCache, List.class, new Class[]{TreeNode.class});
                // The flattened list is what doTreeSearch scans; its order, from getAllTreeNodes,
                // is the order hits are returned in.
                List<TreeNode> allTreeNodes = PayRollActGrpHelper.getAllTreeNodes(treeNodes);
                search.setTreeNodeList(allTreeNodes);
            }
        } catch (IOException e) {
            LOGGER.error("json序列化错误", e);
            throw new KDBizException(e, PayRollActGrpHelper.getDefaultErrorCode());
        }
        search.setTreeName(treeName);
        search.setSearchText(searchText);
        // The previous text and cursor are only restored when a search cache exists; otherwise
        // they stay unset.
        Map<String, Object> fieldMapSearchCache = pageCache.get(searchDataCacheName, Map.class);
        if (!CollectionUtils.isEmpty(fieldMapSearchCache)) {
            search.setLastSearchText((String) fieldMapSearchCache.get("lastSearchText"));
            search.setCurrentResultIndex((Integer) fieldMapSearchCache.get("currentResultIndex"));
        }
        return search;
    }

    /**
     * 树型节点公共查询->具体查询操作
     */
    private Integer doTreeSearch(PayRollActSearchEntity search) {
        // Returns the index of the next node whose text contains the search text, or null when the
        // tree is empty or no later node matches.
        String searchText = search.getSearchText();
        String lastSearchText = search.getLastSearchText();
        List<TreeNode> treeNodeList = search.getTreeNodeList();

        if (CollectionUtils.isEmpty(treeNodeList)) {
            return null;
        }
        // A new text, compared ignoring case, restarts the scan at the top; the match itself is
        // case-sensitive.
        if (!SWCStringUtils.equalsIgnoreCase(lastSearchText, searchText)) {
            search.setCurrentResultIndex(-1);
        }

        // Example: texts [Name, Name2, Age] and search Name return 0, then 1 on the next Enter,
        // then null, after which the cursor is cleared.
        for (int i = search.getCurrentResultIndex() + 1; i < treeNodeList.size(); i++) {
            TreeNode tempTreeNode = treeNodeList.get(i);
            if (tempTreeNode.getText().contains(searchText)) {
                return i;
            }
        }
        return null;
    }


    /**
     * 根据nodeId定位到树型节点
     */
    private boolean focusNodeById(TreeView treeView, String treeNodeCacheName, String nodeId, Boolean isClick)
            throws IOException {
        // Returns true when a node was found or the tree had any root for an empty id; false when
        // the cache is empty or the id is not found.
        String fieldRuleTreeStr = getView().getPageCache().get(treeNodeCacheName);
        if (SWCStringUtils.isEmpty(fieldRuleTreeStr)) {
            return false;
        }

        List<TreeNode> treeNodes = (List<TreeNode>) SWCJSONUtils.cast(fieldRuleTreeStr, List.class, new Class[]{TreeNode.class});
        if (CollectionUtils.isEmpty(treeNodes)) {
            return false;
        }

        for (TreeNode treeNode : treeNodes) {
            // With no node id, only the first root is used: its first leaf is focused and, when
            // isClick is set, clicked, and true is returned even if nothing was focused.
            if (SWCStringUtils.isEmpty(nodeId)) {
                TreeNode leafChild = getFirstLeafChild(treeNode);
                if (isClick && leafChild != null) {
                    treeView.focusNode(leafChild);
                    treeView.treeNodeClick(SWCStringUtils.isEmpty(leafChild.getParentid()) ? null : leafChild.getParentid(), leafChild.getId());
                }
                return true;
            }
            // Searches each root's subtree for the id; the first root containing it wins.
            TreeNode tmpNode = treeNode.getTreeNode(nodeId, 3);
            if (null != tmpNode) {
                treeView.focusNode(tmpNode);
                if (isClick) {
                    treeView.treeNodeClick(tmpNode.getParentid(), nodeId);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Follows the first child at each level down to a node without children; for action, object,
     * key group and field it returns that field, and a node with no children returns itself.
     */
    public TreeNode getFirstLeafChild(TreeNode treeNode) {
        List<TreeNode> children = treeNode.getChildren();

        // 如果没有子节点，则说明当前节点是叶子节点
        if (children == null || children.isEmpty()) {
            return treeNode;
        }

        // 否则，递归调用方法，找到第一个叶子节点
        return getFirstLeafChild(children.get(0));
    }

    /**
     * 根据nodeId定位字段取值树型节点
     */
    private void focusFieldRuleNodeById(String nodeId, Boolean isClick) {
        try {
            boolean result = focusNodeById(getControl("fieldruletree"), "FIELD_RULE_TREE_DATA", nodeId, isClick);
            // The rule panel is shown only for a found, non-empty field node id, so focusing a
            // header or nothing hides it.
            boolean visible = result && !SWCStringUtils.isEmpty(nodeId) && CollaRuleNodeIdHelper.getInstance().isField(nodeId);
            getView().setVisible(visible, "fieldruleflex");
        } catch (IOException ex) {
            LOGGER.info("parse json error", ex);
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        }
    }

    /**
     * Reuses a node's open sub-page when its id is still a tab in policytabap; otherwise opens
     * hpdi_policyconfig as a new tab there and records the node-to-page mapping. Returns the page
     * id either way.
     */
    private String filedRulePageFlexShowPage(String nodeId) {
        // 获取字段取值页面
        String pageId = PayRollActGrpHelper.getPageIdByNodeIdFromCache(getView(), nodeId);
        Tab tab = getView().getControl("policytabap");
        List<Control> items = tab.getItems();
        Set<String> keySet = items.stream().map(Control::getKey).collect(Collectors.toSet());
        // A cached page id whose tab was closed is treated like a missing one, so a fresh page is
        // opened and the mapping overwritten.
        if (SWCStringUtils.isEmpty(pageId) || !keySet.contains(pageId)) {

            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setSendToClient(true);

            showParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
            showParameter.getOpenStyle().setTargetKey("policytabap");
            showParameter.setFormId("hpdi_policyconfig");
            showParameter.setStatus(getPageStatus());
            showParameter.setCloseCallBack(new CloseCallBack(this, "HPDI_RULE_POLICY"));
            showParameter.setCustomParams(getPolicyParaMap(nodeId));
            getView().showForm(showParameter);

            pageId = showParameter.getPageId();

            // 保存节点page ID映射关系
            PayRollActGrpHelper.putPolicyPageMapCache(getView(), nodeId, pageId);
        } else {
            tab.activeTab(pageId);
        }

        return pageId;
    }

    /**
     * Always passes frfieldrule (null when no sub-entry row), sceneId and createOrg; field nodes
     * add result structure, schema, rule-list visibility and the id parts parsed from the node id.
     */
    private Map<String, Object> getPolicyParaMap(String nodeId) {
        Map<String, Object> paraMap = new HashMap<>(16);
        // The stored rule id is passed as a string so the sub-page can load the existing rule, or
        // null to start empty.
        paraMap.put("frfieldrule", PayRollActGrpHelper.getFieldRuleIdFromSubEntity(getView(), nodeId).map(String::valueOf).orElse(null));
        paraMap.put("sceneId", PayRollActGrpHelper.getCurrentSceneId(getView()));
        paraMap.put("createOrg", getModel().getDataEntity().getString("createorg.id"));
        List<TreeNode> childPathNodes = PayRollActGrpHelper.getChildPathNodesByNodeId(getView(), nodeId);
        String type = CollaRuleNodeIdHelper.getInstance().parseType(nodeId).orElse("");
        // 根据节点ID找到对应的节点
        if (CollaRuleNodeIdHelper.getInstance().isField(nodeId)) {
            // The node must be on its own path; if not, the page opens with only the three base
            // parameters.
            Optional<TreeNode> any =
                    childPathNodes.stream().filter(item -> item.getId().equalsIgnoreCase(nodeId)).findAny();
            if (!any.isPresent()) {
                return paraMap;
            }
            TreeNode treeNode = any.get();

            CollaRuleNodeIdHelper nodeIdHelper = CollaRuleNodeIdHelper.getInstance();
            // Unparseable parts default to "0" for ids, empty strings for entity and field, and
            // "false" for the must-input flag.
            String actionId = nodeIdHelper.parseActionId(nodeId).orElse("0");
            String operateId = nodeIdHelper.parseOperateId(nodeId).orElse("0");
            String entityNumber = nodeIdHelper.parseEntityNumber(nodeId).orElse("");
            String fieldNumber = nodeIdHelper.parseFieldNumber(nodeId).orElse("");
            String isMustInput = nodeIdHelper.parseIsMustInput(nodeId).orElse("false");
            paraMap.put("resultParamStr", getResultParamValue(entityNumber, fieldNumber, type));
            paraMap.put("resultSchemaStr", getResultParamStr(entityNumber, fieldNumber, type));
            paraMap.put("isShowRuleList", getIsSetRuleValue(treeNode));
            paraMap.put("payRollActId", actionId);
            paraMap.put("triggerId", operateId);
            paraMap.put("entityObject", entityNumber);
            paraMap.put("fieldNumber", fieldNumber);
            paraMap.put("isMustInput", isMustInput);
        }

        return paraMap;
    }

    /**
     * Asks ResultControlHelper for the scene's filter result for this entity field and type,
     * serialized with fastjson.
     */
    private String getResultParamStr(String entityNumber, String fieldNumber, String type) {
        long sceneId = getModel().getDataEntity().getLong("scene.id");
        ResultControlHelper controlHelper = ResultControlHelper.getInstance();
        return JSON.toJSONString(controlHelper.getFilterResult(sceneId, entityNumber, fieldNumber, type));
    }

    /**
     * Null when the node is missing or its data has no isShowRuleList, as with entity field nodes;
     * exe-param nodes carry their pissetrule value.
     */
    private Boolean getIsSetRuleValue(TreeNode treeNode) {
        if (treeNode == null) {
            return null;
        }
        Map<String, Object> data = (Map<String, Object>) treeNode.getData();
        return (Boolean) data.get("isShowRuleList");
    }

    /**
     * 获取结果参数值
     */
    private String getResultParamValue(String entityNumber, String fieldNumber, String type) {
        // Returns null when the scene has no output parameters; type "03" builds the result from
        // those output parameters, any other type from entity metadata.
        DynamicObject dynamicObject = getModel().getDataEntity().getDynamicObject("scene");
        DynamicObjectCollection outputParams =
                dynamicObject.getDynamicObjectCollection("sceneoutputparams");

        if (CollectionUtils.isEmpty(outputParams)) {
            return null;
        }

        if ("03".equalsIgnoreCase(type)) {
            // 返回值结构
            return generateExeParamResult(outputParams, entityNumber, fieldNumber);
        }

        return generateResult(entityNumber, fieldNumber);
    }


    /**
     * 生成返回参数结构
     */
    private String generateExeParamResult(DynamicObjectCollection outputParams, String objectName, String propertyName) {

        // Indexes output parameters by output number; rows without a number are skipped and a
        // repeated number overwrites the earlier row's values.
        if (CollectionUtils.isEmpty(outputParams)) {
            return null;
        }
        Map<String, Map<String, String>> outputMap = new HashMap<>(16);
        for (DynamicObject outputParam : outputParams) {
            String otNumber = outputParam.getString("outputnumber");
            if (SWCStringUtils.isEmpty(otNumber)) {
                continue;
            }
            // computeIfAbsent reuses the map already created for a duplicate number, which is why
            // later rows overwrite.
            Map<String, String> tempValue = outputMap.computeIfAbsent(otNumber, item -> new HashMap<>(16));
            tempValue.put("outputName", outputParam.getString("outputname"));
            tempValue.put("outputObjectName",
                    outputParam.getString("outputobject.name"));
            tempValue.put("outputObjectId",
                    outputParam.getString("outputobject.id"));
            tempValue.put("outputParamsType",
                    outputParam.getString("outputparamstype"));
        }

        // The lookup key is objectName_propertyName; for entity ent and property amt it is
        // ent_amt.
        String param = objectName + '_' + propertyName;
        Map<String, String> rowMap = outputMap.getOrDefault(param, Collections.emptyMap());
        String outputParamsType = MapUtils.getString(rowMap, "outputParamsType");
        // For a basedata output the object id and the entity's primary key name are appended: with
        // object id 7 and key id, ent_amt becomes ent_amt.7.id. Other types, or a missing match,
        // keep ent_amt.
        if ("basedata".equalsIgnoreCase(outputParamsType)) {
            String objectId = MapUtils.getString(rowMap, "outputObjectId");
            if (!SWCStringUtils.isEmpty(objectId)) {
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(objectName);
                ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
                if (primaryKey != null) {
                    String pk = primaryKey.getName();
                    param = param + '.' + objectId + '.' + pk;
                }
            }
        }
        // The display text is always the plain key; a JSON error is logged and yields null.
        try {
            return getResultJson(objectName + '_' + propertyName, param);
        } catch (IOException e) {
            LOGGER.info("[payrollactg] parse json erro", e);
        }
        return null;
    }

    /**
     * 生成返回参数结构
     *
     * @param objectName   实体编码
     * @param propertyName 属性名
     * @return 结果JSON
     */
    private String generateResult(String objectName, String propertyName) {
        // Display text is entity display name and field display name joined by a dot, with an
        // empty name when the field has none.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(objectName);
        DynamicProperty property = dataEntityType.getProperty(propertyName);
        String displayParam =
                dataEntityType.getDisplayName().getLocaleValue() + '.' + Optional.ofNullable(property.getDisplayName())
                        .orElseGet(() -> new LocaleString("")).getLocaleValue();
        // The entity number appears twice before the property: entity ent and property org give
        // ent.ent.org.
        String param = objectName + '.' + objectName + '.' + propertyName;
        // Reference properties, whose value type is DynamicObject, get the entity's primary key
        // name appended, e.g. ent.ent.org.id.
        if (property.getPropertyType().equals(DynamicObject.class)) {
            ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
            if (primaryKey != null) {
                param = param + '.' + primaryKey.getName();
            }
        }
        String resultJson = "";
        try {
            resultJson = getResultJson(displayParam, param);
        } catch (IOException e) {
            LOGGER.error("设置默认结果字段出错.", e);
            return null;
        }
        return resultJson;
    }

    /**
     * Wraps one result at index 0 with operator "==" and value type "2" into a RuleResultInfo and
     * serializes it as the default result JSON for the policy page.
     */
    private String getResultJson(String displayParam, String param) throws IOException {
        RuleResultInfo ruleResultInfo = new RuleResultInfo();
        ResultInfo resultInfo = new ResultInfo();
        resultInfo.setDisplayParam(displayParam);
        resultInfo.setParam(param);
        resultInfo.setOperators("==");
        resultInfo.setValueType("2");
        resultInfo.setIndex(0);
        List<ResultInfo> resultDataList = new ArrayList<>();
        resultDataList.add(resultInfo);
        ruleResultInfo.setResultList(resultDataList);
        return SWCJSONUtils.toString(ruleResultInfo);
    }
}
