/*
 * Static helpers for the collaboration-rule forms: some read the form model, the page cache or
 * stored objects, others convert between stored policies and HRPolicyEntity or save them. Node ids
 * built by CollaRuleNodeIdHelper tie the parts together: the activity, trigger and field parts of
 * a node id locate the activity's row and its fieldrulesubentryentity row. Saving needs an order:
 * batchSaveCollaRulePolicy saves the policies with their rules so each gets its id, then
 * batchSaveFieldRule stores field rules pointing at those policy ids, and
 * writeBackExePreRulePolicyId puts the precondition policy's ids back into the form. Both batch
 * saves check default results before writing anything.
 */
package kd.swc.hpdi.business.cloudcolla;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.ruleengine.controls.RuleControl;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.swc.hpdi.common.entity.HRPolicyEntity;
import kd.swc.hpdi.common.entity.HRPolicyEntityWrapper;
import kd.swc.hpdi.common.entity.HrRuleDesignEntity;
import kd.swc.hpdi.common.entity.HrUsableRangeEntity;
import kd.swc.hpdi.common.entity.ResponseDTO;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCJSONUtils;

/**
 * The collaboration rules (hpdi_collarule*): their activities and triggers, the field map and field
 * rule trees, the policies edited on the hpdi_policyconfig pages, and saving those policies (entity
 * brm_policy, rules in brm_ruledesign) and the field rules (hpdi_fieldrule) they become.
 *
 * A rule condition is JSON {"conditionList": [{"param", "displayParam", "operators", "value",
 * "displayValue"}]}; a rule result is {"resultList": [items of the same shape]}.
 */
public class PayRollActGrpHelper {

    /**
     * Policy header entity; its entryrulelist rows point to rules of ENTITY_RULE_DESIGN.
     */
    private static final String ENTITY_POLICY = "brm_policy";

    private static final String ENTITY_RULE_DESIGN = "brm_ruledesign";

    /**
     * Ids of this entity can be reserved ahead by newFieldRuleIds and then used by
     * batchSaveFieldRule.
     */
    private static final String ENTITY_FIELD_RULE = "hpdi_fieldrule";

    /**
     * Only static members; no instances.
     */
    private PayRollActGrpHelper() {
    }

    /**
     * The condition as text, e.g. "组织 == 华东; 人员类型 != 外包"; empty for no condition.
     */
    public static String formatRuleConditionInfo(String conditionJson) {
        return formatItems(conditionJson, "conditionList");
    }

    /**
     * The result as text, e.g. "薪资核算组 == 总部组"; empty for no result.
     */
    public static String formatRuleResultInfo(String resultJson) {
        return formatItems(resultJson, "resultList");
    }

    /**
     * Each item becomes "param operator value" and items are joined by "; ", e.g.
     * {"displayParam":"Org","operators":"==","value":"1"} gives "Org == 1".
     */
    private static String formatItems(String json, String listKey) {
        JSONArray items = items(json, listKey);
        List<String> texts = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            // The display text wins when present and non-empty, otherwise the raw param or value.
            String param = first(item.getString("displayParam"), item.getString("param"));
            String value = first(item.getString("displayValue"), item.getString("value"));
            // A missing operator leaves two spaces between param and value.
            texts.add(param + ' ' + first(item.getString("operators"), "") + ' ' + value);
        }
        return String.join("; ", texts);
    }

    /**
     * Null or blank JSON, or JSON without the list key, gives an empty array; text that is not a
     * JSON object makes fastjson throw.
     */
    private static JSONArray items(String json, String listKey) {
        if (json == null || json.trim().isEmpty()) {
            return new JSONArray();
        }
        JSONArray items = JSON.parseObject(json).getJSONArray(listKey);
        return items == null ? new JSONArray() : items;
    }

    /**
     * Returns a unless it is null or empty; then b, with null b turned into "".
     */
    private static String first(String a, String b) {
        return a == null || a.isEmpty() ? (b == null ? "" : b) : a;
    }

    /**
     * True when the result has no item, or an item without a value.
     */
    public static boolean isNullParamOfResult(String resultJson) {
        // Null, blank and key-less results count as lacking a value.
        JSONArray items = items(resultJson, "resultList");
        if (items.isEmpty()) {
            return true;
        }
        for (int i = 0; i < items.size(); i++) {
            String value = items.getJSONObject(i).getString("value");
            // A whitespace-only value counts as missing.
            if (value == null || value.trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The default result of a policy is valid unless it is switched on and lacks a value.
     */
    public static boolean validPolicyResults(HRPolicyEntity policy) {
        // A null policy, or a default result that is off or unset, needs no value.
        if (policy == null || !Boolean.TRUE.equals(policy.getIsDefaultResult())) {
            return true;
        }
        return !isNullParamOfResult(policy.getResults());
    }

    public static RuleValidateInfo validate(RuleControl control) {
        return control.validate();
    }

    /**
     * The stored policy with its rules in order; null for null.
     */
    public static HRPolicyEntity convertBrmPolicyDynamicToHrPolicy(DynamicObject policy) {
        if (policy == null) {
            return null;
        }
        HRPolicyEntity entity = new HRPolicyEntity();
        entity.setId(policy.getLong("id"));
        entity.setNumber(policy.getString("number"));
        entity.setName(policy.getString("name"));
        entity.setPolicyMode(policy.getString("policymode"));
        // The stored flag is text; only "1" means enabled.
        entity.setEnable("1".equals(policy.getString("enable")));
        entity.setIsDefaultResult(policy.getBoolean("isdefaultresult"));
        entity.setResults(policy.getString("results"));
        DynamicObjectCollection rows = policy.getDynamicObjectCollection("entryrulelist");
        // Orders follow the row position and are 1-based; a row without a rule still uses up its
        // position, e.g. rows [A, empty, C] give orders 1 and 3.
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject rule = rows.get(i).getDynamicObject("ruledesign");
            if (rule != null) {
                HrRuleDesignEntity r = HrRuleDesignEntity.fromDynamicObject(rule);
                r.setRuleOrder(i + 1);
                entity.getEntryRuleList().add(r);
            }
        }
        return entity;
    }

    /**
     * Numbers come from the code rule of the rule design form.
     */
    public static String newRuleNumber() {
        return CodeRuleServiceHelper.getNumber("hpdi_ruledesignconfig", null, null);
    }

    /**
     * Numbers come from the code rule of the policy form.
     */
    public static String newPolicyNumber() {
        return CodeRuleServiceHelper.getNumber("hpdi_policyconfig", null, null);
    }

    /**
     * Reserves count ids in one call, for field rules saved later under those ids.
     */
    public static long[] newFieldRuleIds(int count) {
        return ORM.create().genLongIds(ENTITY_FIELD_RULE, count);
    }

    public static ErrorCode getDefaultErrorCode() {
        return new ErrorCode("hpdi.collarule.error",
                ResManager.loadKDString("操作出现错误，请联系系统管理员。", "PayRollActGrpHelper_0", "swc-hpdi-business"));
    }

    /**
     * Turns a checked IO failure into a business exception carrying the default error code.
     */
    public static RuntimeException getDefaultException(IOException e) {
        return new KDBizException(e, getDefaultErrorCode());
    }

    /**
     * (activity id as text, "issyspreset") -> whether the template row's activity is system preset.
     */
    public static Table<String, String, Boolean> getPayRollActProps(DynamicObjectCollection tplEntries) {
        // Rows without an activity are skipped; a repeated activity overwrites the earlier value.
        Table<String, String, Boolean> table = HashBasedTable.create();
        if (tplEntries == null) {
            return table;
        }
        for (DynamicObject row : tplEntries) {
            DynamicObject act = row.getDynamicObject("payrollact");
            if (act != null) {
                // The row key is the activity id as text, so lookups must use a String.
                table.put(act.getString("id"), "issyspreset", act.getBoolean("issyspreset"));
            }
        }
        return table;
    }

    public static DynamicObject getPayRollActGrpTplById(long id) {
        return new HRBaseServiceHelper("hpdi_payrollactgtpl").loadSingle(id);
    }

    /**
     * The template rows of the form's activities and of the chosen ones, in template order.
     */
    public static List<DynamicObject> findPayRollActSettingEntry(IFormView view, List<Long> payRollActIds) {
        List<DynamicObject> result = new ArrayList<>(10);
        DynamicObject tpl = view.getModel().getDataEntity().getDynamicObject("payrollactgtpl");
        // No template on the form gives an empty list.
        if (tpl == null) {
            return result;
        }
        // A copy, so the caller's list stays unchanged; the form's own activity ids are added to
        // it.
        Set<Long> wanted = new HashSet<>(payRollActIds);
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
            wanted.add(row.getLong("payrollact.id"));
        }
        // The result follows template order, not the order of the form or the given ids, and holds
        // each template row at most once.
        for (DynamicObject row : tpl.getDynamicObjectCollection("entryentity")) {
            if (wanted.contains(row.getLong("payrollact.id"))) {
                result.add(row);
            }
        }
        return result;
    }

    /**
     * The ids of the business apps of a business type (SAL, CDM, CSI, TAX); a set the caller may add to.
     */
    public static Set<String> getAppIds(String businessType) {
        // A mutable HashSet, empty when no app has that business type.
        Set<String> ids = new HashSet<>(16);
        DynamicObject[] apps = new HRBaseServiceHelper("bos_devportal_bizapp").query("id,businesstype",
                new QFilter[]{new QFilter("businesstype", "=", businessType)});
        for (DynamicObject app : apps) {
            ids.add(app.getString("id"));
        }
        return ids;
    }

    public static Long getCurrentSceneId(IFormView view) {
        // An unset scene reads as 0 and is returned as null.
        long sceneId = view.getModel().getDataEntity().getLong("scene.id");
        return sceneId == 0L ? null : sceneId;
    }

    /**
     * Activity id -> trigger id -> {"isMust": whether the trigger needs a field mapping}.
     */
    public static Map<Long, Map<Long, Map<String, Object>>> getAllTriggerCollaIsFiledMaps(DynamicObjectCollection rows) {
        // Keeps row order; a repeated activity replaces its triggers map but keeps its first
        // position.
        Map<Long, Map<Long, Map<String, Object>>> result = new LinkedHashMap<>(16);
        if (rows == null) {
            return result;
        }
        for (DynamicObject row : rows) {
            DynamicObject act = row.getDynamicObject("payrollact");
            if (act == null) {
                continue;
            }
            Map<Long, Map<String, Object>> triggers = new LinkedHashMap<>(8);
            for (DynamicObject actRow : act.getDynamicObjectCollection("entryentity")) {
                DynamicObject trigger = actRow.getDynamicObject("triggercolla");
                if (trigger == null) {
                    continue;
                }
                Map<String, Object> flags = new HashMap<>(2);
                // Only the exact text "1" means a mapping is required.
                flags.put("isMust", "1".equals(trigger.getString("ismustfieldmapping")));
                triggers.put(trigger.getLong("id"), flags);
            }
            result.put(act.getLong("id"), triggers);
        }
        return result;
    }

    public static boolean isValueNull(IFormView view, String field) {
        Object value = view.getModel().getValue(field);
        // Only null and the empty string count; whitespace or other values do not.
        return value == null || "".equals(value);
    }

    /**
     * The entity objects the focused activity's mapping triggers work on.
     */
    public static List<QFilter> getFiledMapObjectFilter(IFormView view, int row) {
        List<Object> objectIds = new ArrayList<>(8);
        TreeView tree = view.getControl("fieldmaptree");
        // The focused node's activity part picks the form row; when no row matches, the filter
        // gets an empty id list.
        String nodeId = tree.getTreeState().getFocusNodeId();
        Integer index = getRowIndexByPayRollActId(view,
                CollaRuleNodeIdHelper.getInstance().parseActionId(nodeId).orElse(""));
        if (index != null) {
            DynamicObject act = view.getModel().getEntryRowEntity("entryentity", index).getDynamicObject("payrollact");
            for (DynamicObject actRow : act.getDynamicObjectCollection("entryentity")) {
                DynamicObject trigger = actRow.getDynamicObject("triggercolla");
                // Only triggers that require a mapping and have an entity object add their
                // object's pk.
                if (trigger != null && "1".equals(trigger.getString("ismustfieldmapping"))
                        && trigger.getDynamicObject("entityobject") != null) {
                    objectIds.add(trigger.getDynamicObject("entityobject").getPkValue());
                }
            }
        }
        // Returned in a modifiable list so callers can add more filters.
        return new ArrayList<>(Collections.singletonList(new QFilter("id", "in", objectIds)));
    }

    /**
     * The api deployments the message subscription (by its number) calls.
     */
    public static Set<Long> getApiIds(String msgSubNo) {
        Set<Long> ids = new HashSet<>(8);
        // Each deployment found on any row of any matching subscriber is collected once.
        DynamicObject[] subscribers = new HRBaseServiceHelper("hrcs_msgsubscriber").query("id,entryentity",
                new QFilter[]{new QFilter("msgsubno", "=", msgSubNo)});
        for (DynamicObject subscriber : subscribers) {
            for (DynamicObject row : subscriber.getDynamicObjectCollection("entryentity")) {
                if (row.getDynamicObject("apideploy") != null) {
                    ids.add(row.getLong("apideploy.id"));
                }
            }
        }
        return ids;
    }

    public static Integer getRowIndexByPayRollActId(IFormView view, String payRollActId) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < rows.size(); i++) {
            // Compared as text; a null id or no match gives null, and the first matching row wins.
            if (payRollActId != null && payRollActId.equals(rows.get(i).getString("payrollact.id"))) {
                return i;
            }
        }
        return null;
    }

    /**
     * Every node, each followed by its descendants, in display order.
     */
    public static List<TreeNode> getAllTreeNodes(List<TreeNode> nodes) {
        // Depth-first, parent before children, e.g. A with child B (child C), then D gives A, B,
        // C, D.
        List<TreeNode> all = new ArrayList<>(16);
        if (nodes == null) {
            return all;
        }
        for (TreeNode node : nodes) {
            all.add(node);
            all.addAll(getAllTreeNodes(node.getChildren()));
        }
        return all;
    }

    /**
     * The children of the given nodes, in order.
     */
    public static List<TreeNode> getAllChildrenTreeNodeList(List<TreeNode> nodes) {
        // Direct children only, one level down; nodes with null children add nothing.
        List<TreeNode> children = new ArrayList<>(16);
        if (nodes == null) {
            return children;
        }
        for (TreeNode node : nodes) {
            if (node.getChildren() != null) {
                children.addAll(node.getChildren());
            }
        }
        return children;
    }

    /**
     * The leaves of the cached field rule tree.
     */
    public static List<TreeNode> getAllLeafNodeNodeList(IFormView view) {
        List<TreeNode> leaves = new ArrayList<>(16);
        // A leaf has null or empty children.
        for (TreeNode node : getAllTreeNodes(cachedRuleTree(view, null))) {
            if (node.getChildren() == null || node.getChildren().isEmpty()) {
                leaves.add(node);
            }
        }
        return leaves;
    }

    public static List<TreeNode> getChildPathNodesByNodeId(IFormView view, String nodeId) {
        return getChildPathNodesByNodeId(view, nodeId, null);
    }

    /**
     * The nodes from the root to the node: [0] the activity, [1] the operate object, last the node.
     */
    public static List<TreeNode> getChildPathNodesByNodeId(IFormView view, String nodeId, String treeJson) {
        List<TreeNode> path = new ArrayList<>(4);
        // Empty when the node is not in the tree.
        path(cachedRuleTree(view, treeJson), nodeId, path);
        return path;
    }

    /**
     * Backtracking: a node is added before its subtree is searched and removed when neither it nor
     * its subtree matches, so on success the list holds exactly the root-to-node chain.
     */
    private static boolean path(List<TreeNode> nodes, String nodeId, List<TreeNode> path) {
        if (nodes == null) {
            return false;
        }
        for (TreeNode node : nodes) {
            path.add(node);
            if (node.getId().equals(nodeId) || path(node.getChildren(), nodeId, path)) {
                return true;
            }
            path.remove(path.size() - 1);
        }
        return false;
    }

    private static List<TreeNode> cachedRuleTree(IFormView view, String treeJson) {
        // An explicit tree JSON wins over the page cache entry FIELD_RULE_TREE_DATA; missing or
        // empty JSON gives an empty tree.
        String json = treeJson == null ? view.getPageCache().get("FIELD_RULE_TREE_DATA") : treeJson;
        if (json == null || json.isEmpty()) {
            return new ArrayList<>();
        }
        try {
            // A parse failure becomes the default business exception.
            return SWCJSONUtils.cast(json, List.class, TreeNode.class);
        } catch (IOException e) {
            throw getDefaultException(e);
        }
    }

    public static DynamicObject[] getTriggerListByIds(List<Long> triggerIds) {
        return new HRBaseServiceHelper("hsbs_triggercolla").loadDynamicObjectArray(
                new QFilter[]{new QFilter("id", "in", triggerIds)});
    }

    /**
     * The policy being edited on the hpdi_policyconfig page: a reference to an existing field rule
     * ("exist" mode), or a new policy with its rules and default result. Null when the page is gone.
     */
    public static HRPolicyEntityWrapper getFullHrPolicyFromView(IFormView parent, String pageId) {
        // The page is looked up by id under the parent view.
        IFormView page = parent.getView(pageId);
        if (page == null) {
            return null;
        }
        DynamicObject data = page.getModel().getDataEntity(true);
        HRPolicyEntityWrapper wrapper = new HRPolicyEntityWrapper();
        // Compared ignoring case; only the field rule id is set, with no policy.
        if ("exist".equalsIgnoreCase(data.getString("settype"))) {
            wrapper.setUseExist(true);
            wrapper.setExistFieldRuleId(data.getLong("fieldrule.id"));
            return wrapper;
        }
        HRPolicyEntity policy = new HRPolicyEntity();
        long policyId = data.getLong("policy.id");
        // An unset policy reads as 0 and becomes null, so savePolicy creates a new policy.
        policy.setId(policyId == 0L ? null : policyId);
        policy.setNumber(data.getString("number"));
        policy.setName(data.getString("name"));
        policy.setIsDefaultResult(data.getBoolean("retrundefault"));
        // The results come from the rule control only when the default result is on; otherwise
        // they stay unset.
        if (data.getBoolean("retrundefault")) {
            RuleControl control = page.getControl("defaultresultap");
            policy.setResults(control.getValue());
        }
        // The page must have been opened with sceneId as a Long or null, or the cast fails.
        Long sceneId = (Long) page.getFormShowParameter().getCustomParam("sceneId");
        policy.getEntryRuleList().addAll(toRuleDesigns(data.getDynamicObjectCollection("entryrulelist"), sceneId));
        wrapper.setPolicy(policy);
        return wrapper;
    }

    /** The rules of a policy from its rule rows (entryrulelist), numbered in row order, all of the given scene. */
    public static List<HrRuleDesignEntity> toRuleDesigns(DynamicObjectCollection rows, Long sceneId) {
        // Orders run 1 to n by row position; every rule takes the same scene.
        List<HrRuleDesignEntity> rules = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            HrRuleDesignEntity rule = new HrRuleDesignEntity();
            rule.setRuleNumber(row.getString("rulenumber"));
            rule.setRuleName(row.getString("rulename"));
            rule.setFilterCondition(row.getString("filtercondition"));
            rule.setFilterResult(row.getString("filterresult"));
            rule.setSceneId(sceneId);
            rule.setRuleOrder(i + 1);
            rules.add(rule);
        }
        return rules;
    }

    /**
     * The field rule saved for the node in the activity's fieldrulesubentryentity, as a reference
     * with its policy; null when none is saved.
     */
    public static HRPolicyEntityWrapper getHrPolicyFromSubEntity(IFormView view, String nodeId) {
        DynamicObject row = findFieldRuleRow(view, nodeId);
        // No matching row, or a row without a field rule, gives null.
        if (row == null || row.getDynamicObject("frfieldrule") == null) {
            return null;
        }
        DynamicObject fieldRule = row.getDynamicObject("frfieldrule");
        HRPolicyEntityWrapper wrapper = new HRPolicyEntityWrapper();
        wrapper.setNodeId(nodeId);
        // Marked as existing, so both batch saves skip it.
        wrapper.setUseExist(true);
        wrapper.setExistFieldRuleId(fieldRule.getLong("id"));
        wrapper.setPolicy(convertBrmPolicyDynamicToHrPolicy(fieldRule.getDynamicObject("policy")));
        return wrapper;
    }

    public static Optional<Long> getFieldRuleIdFromSubEntity(IFormView view, String nodeId) {
        DynamicObject row = findFieldRuleRow(view, nodeId);
        if (row == null || row.getDynamicObject("frfieldrule") == null) {
            return Optional.empty();
        }
        return Optional.of(row.getLong("frfieldrule.id"));
    }

    /**
     * Finds the activity row, then the sub-row matching the node's activity, trigger and field
     * parts; a missing part is compared as "" and matches no row.
     */
    private static DynamicObject findFieldRuleRow(IFormView view, String nodeId) {
        CollaRuleNodeIdHelper helper = CollaRuleNodeIdHelper.getInstance();
        Integer index = getRowIndexByPayRollActId(view, helper.parseActionId(nodeId).orElse(""));
        if (index == null) {
            return null;
        }
        // -1 from the search means no sub-row, returned as null.
        int row = isPolicyDataExist(view, helper.parseActionId(nodeId).orElse(""), helper.parseOperateId(nodeId).orElse(""),
                helper.parseFieldNumber(nodeId).orElse(""), index);
        return row < 0 ? null : view.getModel().getEntryRowEntity("entryentity", index)
                .getDynamicObjectCollection("fieldrulesubentryentity").get(row);
    }

    /**
     * The index of the activity row's fieldrulesubentryentity row for the trigger and field; -1 when none.
     */
    public static Integer isPolicyDataExist(IFormView view, String payRollActId, String triggerId, String fieldKey,
            int entryRow) {
        DynamicObjectCollection rows = view.getModel().getEntryRowEntity("entryentity", entryRow)
                .getDynamicObjectCollection("fieldrulesubentryentity");
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            // All three keys are compared as text; the first match wins.
            if (payRollActId.equals(row.getString("frpayrollact.id")) && triggerId.equals(row.getString("frtriggercolla.id"))
                    && fieldKey.equals(row.getString("frfieldkey"))) {
                return i;
            }
        }
        return -1;
    }

    public static String getPageIdByNodeIdFromCache(IFormView view, String nodeId) {
        // The map is keyed by node id; null when nothing is cached.
        Map<String, String> map = new SWCPageCache(view).get("CACHE_NODE_PAGE_ID_MAP", Map.class);
        return map == null ? null : map.get(nodeId);
    }

    public static void putPolicyPageMapCache(IFormView view, String nodeId, String pageId) {
        SWCPageCache cache = new SWCPageCache(view);
        // Read, add the node, then write the whole map back under the same key.
        Map<String, String> map = cache.get("CACHE_NODE_PAGE_ID_MAP", Map.class);
        if (map == null) {
            map = new HashMap<>(16);
        }
        map.put(nodeId, pageId);
        cache.put("CACHE_NODE_PAGE_ID_MAP", map);
    }

    /**
     * A new policy may be used by every unit: one new usable-range row.
     */
    public static List<HrUsableRangeEntity> getDefaultEntryBuList(IFormView view) {
        List<HrUsableRangeEntity> list = new ArrayList<>(1);
        // One empty usable-range entity with nothing set on it.
        list.add(new HrUsableRangeEntity());
        return list;
    }

    /**
     * The precondition policy of the activities: the cached rules of the rows' rule numbers, in row
     * order, under the rule's policy (a new number when it has none). Null when no row has a rule.
     */
    public static HRPolicyEntity getExePreRulePolicyFromCache(IFormView view) {
        // Maps rule number to the rule's JSON, as cached by the form.
        Map<String, String> cache = new SWCPageCache(view).get("CACHE_RULE_DESIGN_DATA", Map.class);
        if (cache == null || cache.isEmpty()) {
            return null;
        }
        HRPolicyEntity policy = new HRPolicyEntity();
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
            // Rows without a cached rule are skipped and orders stay contiguous, e.g. cached r1,
            // uncached r2, cached r3 give orders 1 and 2.
            String json = cache.get(row.getString("ruledesignnumber"));
            if (json == null) {
                continue;
            }
            HrRuleDesignEntity rule = JSON.parseObject(json, HrRuleDesignEntity.class);
            rule.setRuleOrder(policy.getEntryRuleList().size() + 1);
            policy.getEntryRuleList().add(rule);
        }
        if (policy.getEntryRuleList().isEmpty()) {
            return null;
        }
        DynamicObject data = view.getModel().getDataEntity();
        DynamicObject stored = data.getDynamicObject("policy");
        // Reuses the stored policy's id and number; with no stored policy, a new number and a null
        // id make savePolicy create one.
        policy.setId(stored == null ? null : stored.getLong("id"));
        policy.setNumber(stored == null ? newPolicyNumber() : stored.getString("number"));
        policy.setName(data.getString("name"));
        // The precondition policy's mode is always AllMatch.
        policy.setPolicyMode("AllMatch");
        return policy;
    }

    /**
     * Saves the precondition policy and the new field policies. The result holds "exePreCondition"
     * (the saved precondition policy) and "fieldRulePolicyList" (the wrappers, their policies saved).
     * Fails, saving nothing, when a new field policy's default result lacks its value.
     */
    public static ResponseDTO<Map<String, Object>> batchSaveCollaRulePolicy(HRPolicyEntity exePreCondition,
            List<HRPolicyEntityWrapper> fieldRulePolicyList) {
        // Checked before any save, so a failure writes nothing.
        ResponseDTO<Map<String, Object>> invalid = invalidPolicy(fieldRulePolicyList);
        if (invalid != null) {
            return invalid;
        }
        Map<String, Object> result = new HashMap<>(4);
        // savePolicy sets the precondition policy's id on the same object.
        if (exePreCondition != null) {
            savePolicy(exePreCondition);
        }
        for (HRPolicyEntityWrapper wrapper : fieldRulePolicyList == null
                ? Collections.<HRPolicyEntityWrapper>emptyList() : fieldRulePolicyList) {
            // Existing field rules and wrappers without a policy are left alone.
            if (!wrapper.isUseExist() && wrapper.getPolicy() != null) {
                savePolicy(wrapper.getPolicy());
            }
        }
        // The same objects go back, now carrying the saved ids.
        result.put("exePreCondition", exePreCondition);
        result.put("fieldRulePolicyList", fieldRulePolicyList);
        return success(result);
    }

    /**
     * Saves a policy and its rules. A rule without an id takes the id of the stored policy's rule of
     * its number; the others get new ids.
     */
    public static void savePolicy(HRPolicyEntity policy) {
        HRBaseServiceHelper ruleService = new HRBaseServiceHelper(ENTITY_RULE_DESIGN);
        HRBaseServiceHelper policyService = new HRBaseServiceHelper(ENTITY_POLICY);
        // A null id, or an id with no stored policy, leads to a new empty policy.
        DynamicObject policyObj = policy.getId() == null ? null : policyService.loadSingle(policy.getId());
        if (policyObj == null) {
            policyObj = policyService.generateEmptyDynamicObject();
        }
        policyObj.set("number", policy.getNumber());
        policyObj.set("name", policy.getName());
        policyObj.set("policymode", policy.getPolicyMode());
        // Booleans are stored as the texts "1" and "0"; null counts as false.
        policyObj.set("enable", Boolean.TRUE.equals(policy.getEnable()) ? "1" : "0");
        policyObj.set("status", "C");
        policyObj.set("isdefaultresult", Boolean.TRUE.equals(policy.getIsDefaultResult()));
        policyObj.set("results", policy.getResults());
        DynamicObjectCollection rows = policyObj.getDynamicObjectCollection("entryrulelist");
        Map<String, Long> storedIds = new HashMap<>(8);
        // Collects the old rule ids by number before the rows are cleared, so an incoming rule
        // without an id updates the stored one, e.g. stored R-01 with id 77 and incoming R-01
        // without id updates 77.
        rows.forEach(row -> storedIds.put(row.getString("ruledesign.number"), row.getLong("ruledesign.id")));
        // The rows are rebuilt from the entity's rule list in its order.
        rows.clear();
        for (HrRuleDesignEntity rule : policy.getEntryRuleList()) {
            if (rule.getId() == null) {
                rule.setId(storedIds.get(rule.getRuleNumber()));
            }
            // An id that loads nothing leads to a new object that keeps that id.
            DynamicObject ruleObj = rule.getId() == null ? null : ruleService.loadSingle(rule.getId());
            if (ruleObj == null) {
                ruleObj = ruleService.generateEmptyDynamicObject();
                if (rule.getId() != null) {
                    // A new rule keeps the id it was given (a task rule's range gets its id when designed).
                    ruleObj.set("id", rule.getId());
                }
            }
            ruleObj.set("number", rule.getRuleNumber());
            ruleObj.set("name", rule.getRuleName());
            // A null scene is stored as 0.
            ruleObj.set("scene_id", rule.getSceneId() == null ? 0L : rule.getSceneId());
            ruleObj.set("conditions", rule.getFilterCondition());
            ruleObj.set("results", rule.getFilterResult());
            ruleObj.set("ruleorder", rule.getRuleOrder());
            ruleObj.set("enable", Boolean.TRUE.equals(rule.getRuleEnable()) ? "1" : "0");
            ruleObj.set("status", "C");
            // Each rule is saved before the policy so the rebuilt rows can point at its id.
            ruleService.saveOne(ruleObj);
            // Reads the id back, set now if the rule was new.
            rule.setId(ruleObj.getLong("id"));
            DynamicObject row = rows.addNew();
            row.set("ruledesign_id", rule.getId());
        }
        // The policy is saved last and its id is written back into the entity.
        policyService.saveOne(policyObj);
        policy.setId(policyObj.getLong("id"));
    }

    /**
     * Saves an hpdi_fieldrule record for each new field policy, under the wrapper's new id, with the
     * rule group's scene, organisation and control strategy. Fails, saving nothing, when a new field
     * policy's default result lacks its value.
     */
    public static ResponseDTO<Map<String, Object>> batchSaveFieldRule(List<HRPolicyEntityWrapper> wrappers,
            DynamicObject group) {
        // Same pre-check as for the policies: a failure saves no field rule.
        ResponseDTO<Map<String, Object>> invalid = invalidPolicy(wrappers);
        if (invalid != null) {
            return invalid;
        }
        HRBaseServiceHelper service = new HRBaseServiceHelper(ENTITY_FIELD_RULE);
        CollaRuleNodeIdHelper helper = CollaRuleNodeIdHelper.getInstance();
        List<Object> saved = new ArrayList<>(8);
        if (wrappers != null) {
            for (HRPolicyEntityWrapper wrapper : wrappers) {
                if (wrapper.isUseExist() || wrapper.getPolicy() == null) {
                    continue;
                }
                HRPolicyEntity policy = wrapper.getPolicy();
                // Loaded under the wrapper's calRuleId; when absent, a new record takes that same
                // id, so the id the caller holds stays valid.
                DynamicObject fieldRule = service.loadSingle(wrapper.calRuleId());
                if (fieldRule == null) {
                    fieldRule = service.generateEmptyDynamicObject();
                    fieldRule.set("id", wrapper.calRuleId());
                }
                String nodeId = wrapper.getNodeId();
                fieldRule.set("number", policy.getNumber());
                fieldRule.set("name", policy.getName());
                fieldRule.set("status", "C");
                fieldRule.set("enable", "1");
                fieldRule.set("scene_id", group.getLong("scene.id"));
                fieldRule.set("createorg_id", group.getLong("createorg.id"));
                fieldRule.set("ctrlstrategy", group.getString("ctrlstrategy"));
                // Node id parts missing from the node are stored as 0 or ""; a non-numeric id part
                // makes Long.valueOf throw.
                fieldRule.set("payrollact_id", Long.valueOf(helper.parseActionId(nodeId).orElse("0")));
                fieldRule.set("triggercolla_id", Long.valueOf(helper.parseOperateId(nodeId).orElse("0")));
                fieldRule.set("fieldkey", helper.parseFieldNumber(nodeId).orElse(""));
                // An execution-parameter node (type 03) gives entrytype "2"; every other node
                // gives "1".
                fieldRule.set("entrytype", "03".equals(helper.parseType(nodeId).orElse("")) ? "2" : "1");
                // The policy must already carry its id from savePolicy, otherwise this is null.
                fieldRule.set("policy_id", policy.getId());
                service.saveOne(fieldRule);
                // The saved pks come back under fieldRuleIds.
                saved.add(fieldRule.getPkValue());
            }
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("fieldRuleIds", saved);
        return success(result);
    }

    /**
     * The saved precondition policy goes into the header policy, and each row's rule number into
     * its ruledesign.
     */
    public static void writeBackExePreRulePolicyId(IFormView view, HRPolicyEntity policy) {
        if (policy == null) {
            return;
        }
        // The header policy field takes the saved policy's id.
        view.getModel().setValue("policy", policy.getId());
        // Rule number to saved rule id, from the policy's rule list.
        Map<String, Long> ruleIds = new HashMap<>(8);
        for (HrRuleDesignEntity rule : policy.getEntryRuleList()) {
            ruleIds.put(rule.getRuleNumber(), rule.getId());
        }
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < rows.size(); i++) {
            Long ruleId = ruleIds.get(rows.get(i).getString("ruledesignnumber"));
            if (ruleId != null) {
                // Rows whose number has no saved rule keep their ruledesign.
                view.getModel().setValue("ruledesign", ruleId, i);
            }
        }
    }

    /**
     * A failed response naming the first new field policy whose default result lacks its value; null when there is none.
     */
    private static <T> ResponseDTO<T> invalidPolicy(List<HRPolicyEntityWrapper> wrappers) {
        // Stops at the first new wrapper whose policy has a default result switched on without a
        // value; a null policy passes, so its name is never read.
        for (HRPolicyEntityWrapper wrapper : wrappers == null ? Collections.<HRPolicyEntityWrapper>emptyList() : wrappers) {
            if (!wrapper.isUseExist() && !validPolicyResults(wrapper.getPolicy())) {
                ResponseDTO<T> response = new ResponseDTO<>();
                response.setErrorMsg(ResManager.loadKDString("策略“{0}”的“默认结果”未填写值。", "PayRollActGrpHelper_1",
                        "swc-hpdi-business", wrapper.getPolicy().getName()));
                return response;
            }
        }
        return null;
    }

    /**
     * The result is wrapped as successful.
     */
    private static <T> ResponseDTO<T> success(T result) {
        ResponseDTO<T> response = new ResponseDTO<>();
        response.setSuccess(true);
        response.setResult(result);
        return response;
    }
}
