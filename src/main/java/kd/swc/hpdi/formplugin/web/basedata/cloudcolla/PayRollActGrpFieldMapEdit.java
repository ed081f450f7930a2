/*
 * Keeps three views of field mapping data in step: a tree of payroll actions, a per-action view
 * entry ("fieldmapviewentryentity") of entity objects and mapping plans, and the hidden sub-entry
 * ("subentryentity") under each "entryentity" row. The tree is rebuilt from the "entryentity" rows
 * after binding, after rows are added or deleted, and on a client callback, and each rebuild also
 * fills default system-preset plans for action rows whose sub-entry is still empty. Selecting the
 * field-map tab copies the focused action's sub-entry into the view entry; edits, moves and
 * deletions in the view entry are written back. The page cache holds the serialized tree nodes,
 * the per-action field-map flags, the search position and a one-shot flag that suppresses the
 * clear confirmation.
 */
package kd.swc.hpdi.formplugin.web.basedata.cloudcolla;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabBatchCloseEvent;
import kd.bos.form.control.events.TabBatchCloseListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.workflow.engine.impl.util.DynamicObjectJsonSerializer;
import kd.swc.hpdi.business.cloudcolla.CollaRuleNodeIdHelper;
import kd.swc.hpdi.business.cloudcolla.PayRollActGrpHelper;
import kd.swc.hpdi.common.constants.PayRollActGrpConstants;
import kd.swc.hpdi.common.entity.PayRollActSearchEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.ReflectUtils;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * 算薪渠道-云协同规则定义-字段映射编辑界面
 */
public class PayRollActGrpFieldMapEdit extends AbstractFormPlugin implements TabSelectListener, TreeNodeClickListener,
        SearchEnterListener, ClickListener, RowClickEventListener, BeforeF7SelectListener, TabBatchCloseListener,
        PayRollActGrpConstants {

    private static final Log LOGGER = LogFactory.getLog(PayRollActGrpFieldMapEdit.class);

    /**
     * Both handled fields belong to the view entry, and both branches finish by writing the whole
     * view entry back into the sub-entry of the action focused in the tree, then re-enabling or
     * disabling each plan cell. For the objects column, clearFieldMapValue may open a confirm, but
     * the save runs at once, before the user answers, so the sub-entry already holds the new
     * objects when the callback arrives.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        String fieldKey = event.getProperty().getName();
        switch (fieldKey) {
            case "actgfieldmapobjview":
                this.clearFieldMapValue(event);
                this.fieldMapEntrySaveData();
                this.fieldMapEntryRefreshLayout();
                break;
            case "fieldmapview":
            	this.validateFieldMapData(event);
                this.fieldMapEntrySaveData();
                this.fieldMapEntryRefreshLayout();
                break;
            default:
                break;
        }
    }

    /**
     * 校验算薪渠道关联的字段映射方案是否有效，当已选的实体对象在字段映射方案中不存在时，字段映射方案视为无效，需要清空
     * 
     * @param event
     */
    private void validateFieldMapData(PropertyChangedArgs event) {

        // Only the first change is read; its row index points into "fieldmapviewentryentity", the
        // entry that holds the "fieldmapview" field.
        ChangeData changeData = event.getChangeSet()[0];
        DynamicObject newValue = (DynamicObject) changeData.getNewValue();
        if (newValue == null) {
            return;
        }
        int rowIndex = changeData.getRowIndex();
        DynamicObjectCollection entry = newValue.getDynamicObjectCollection("entryentity");

        // Collects the entity object numbers covered by the chosen plan's own entry rows; a plan
        // with no entry rows leaves the set empty, so every selected object is then reported.
        Set<String> entityNumberSet = new HashSet<>(16);
        if (!CollectionUtils.isEmpty(entry)) {
            entityNumberSet = entry.stream().map(item -> item.getString("entityobject.number"))
                    .collect(Collectors.toSet());
        }
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("fieldmapviewentryentity", rowIndex);
        DynamicObjectCollection objects = entryRowEntity.getDynamicObjectCollection("actgfieldmapobjview");
        if (CollectionUtils.isEmpty(objects)) {
            return;
        }
        List<String> noticeNameList = new ArrayList<>(objects.size() * 2);
        // Example: objects A and B are selected and the plan only covers A's number, so only B's
        // name is added, the tip names B, and the plan is cleared.
        for (DynamicObject object : objects) {
            String number = object.getString("fbasedataid.number");
            if (!entityNumberSet.contains(number)) {
                noticeNameList.add(object.getString("fbasedataid.name"));
            }
        }
        if (CollectionUtils.isEmpty(noticeNameList)) {
            return;
        }
        this.getView().showTipNotification(
                ResManager.loadKDString("所选择的“字段映射方案”不适用于“{0}”。", "PayRollActGrpFieldMapEdit_2", "swc-hpdi-formplugin",
                        String.join("、", noticeNameList)));
        // Clearing the plan raises propertyChanged for "fieldmapview" again; the new value is then
        // null, so validation returns at once and the save writes the cleared row into the
        // sub-entry.
        this.getModel().setValue("fieldmapview", null, rowIndex);

    }

    /**
     * 自定义回调CALLBACK_RELOAD_MAP_RULE_TREE：重新加载字段映射树
     * 
     * @param event
     */
    @Override
    public void clientCallBack(ClientCallBackEvent event) {
        super.clientCallBack(event);
        String name = event.getName();
        // A prefix test, so callback names that carry extra text after this prefix also reload;
        // passing null makes the reload read the whole "entryentity".
        if (name.startsWith("CALLBACK_RELOAD_MAP_RULE_TREE")) {
            this.reloadMapRuleTreeView(null, true);
        }

    }

    /**
     * F7选择前设置适用实体对象和字段映射方案的过滤条件
     * 
     * @param event
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        switch (fieldKey) {
            case "actgfieldmapobjview":
                // The objects F7 opens as the list form "bos_listf7", filtered by the helper from
                // the view and the row being edited.
                FormShowParameter formShowParameter = event.getFormShowParameter();
                formShowParameter.setFormId("bos_listf7");
                event.setCustomQFilters(PayRollActGrpHelper.getFiledMapObjectFilter(this.getView(), event.getRow()));
                break;
            case "fieldmapview":
                // The plan F7 is narrowed by the selected objects of that row and by the action
                // focused in the tree.
                event.setCustomQFilters(this.getFieldMapFilter(event));
                break;
            default:
                break;
        }

    }

    /**
     * Only controls registered here call back into this plugin; "fieldruletree" is registered only
     * later, in registerListeners.
     */
    @Override
    public void registerListener(EventObject eventObject) {

        super.registerListener(eventObject);
        TextEdit ruleDesign = this.getView().getControl("ruledesignstr");
        ruleDesign.addButtonClickListener(this);

        Tab fieldMapTab = this.getView().getControl("tabap");
        fieldMapTab.addTabSelectListener(this);
        fieldMapTab.addTabBatchCloseListener(this);

        TreeView fieldMapTree = this.getView().getControl("fieldmaptree");
        fieldMapTree.addTreeNodeClickListener(this);

        Search fieldMapSearch = this.getView().getControl("fieldmapsearch");
        fieldMapSearch.addEnterListener(this);

        BasedataEdit fieldMapObj = this.getView().getControl("actgfieldmapobjview");
        fieldMapObj.addBeforeF7SelectListener(this);

        BasedataEdit fieldMapView = this.getView().getControl("fieldmapview");
        fieldMapView.addBeforeF7SelectListener(this);

    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        this.reloadMapRuleTreeView(null, true);
    }

    /**
     * Adds listeners again after a row deletion, reading each control's listener list by
     * reflection to avoid adding the same plugin twice. The strings must match the private list
     * field names in Tab and TreeView; a null result counts as not registered, so the listener is
     * then added.
     */
    private void registerListeners() {
        // 通过反射判断控件中是否已注册监听，已注册则不重复注册

        Tab fieldMapTab = this.getView().getControl("tabap");
        List<TabSelectListener> tabSelectListeners = (List<TabSelectListener>) ReflectUtils
                .getFieldValue("tabSelectListeners", fieldMapTab);
        // The listener is added when the list is missing, empty or lacks this plugin, so a
        // readable list never gets a second copy.
        if (null == tabSelectListeners || tabSelectListeners.isEmpty() || !tabSelectListeners.contains(this)) {
            fieldMapTab.addTabSelectListener(this);
        }

        List<TabBatchCloseListener> batchCloseListeners = (List<TabBatchCloseListener>) ReflectUtils
                .getFieldValue("tabBatchCloseListeners", fieldMapTab);
        if (null == batchCloseListeners || batchCloseListeners.isEmpty() || !batchCloseListeners.contains(this)) {
            fieldMapTab.addTabBatchCloseListener(this);
        }

        TreeView fieldMapTree = this.getView().getControl("fieldmaptree");
        List<TreeNodeClickListener> treeNodeClickListeners = (List<TreeNodeClickListener>) ReflectUtils
                .getFieldValue("treeNodeClickListeners", fieldMapTree);
        if (null == treeNodeClickListeners || treeNodeClickListeners.isEmpty()
                || !treeNodeClickListeners.contains(this)) {
            fieldMapTree.addTreeNodeClickListener(this);
        }

        TreeView fieldRuleTree = this.getView().getControl("fieldruletree");
        List<TreeNodeClickListener> ruleTreeNodeClickListeners = (List<TreeNodeClickListener>) ReflectUtils
                .getFieldValue("treeNodeClickListeners", fieldRuleTree);
        if (null == ruleTreeNodeClickListeners || ruleTreeNodeClickListeners.isEmpty()
                || !ruleTreeNodeClickListeners.contains(this)) {
            fieldRuleTree.addTreeNodeClickListener(this);
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs event) {
        // Registration is renewed before the deletion is handled, on every entry, not only the two
        // handled below.
        this.registerListeners();

        if (SWCStringUtils.equals("fieldmapviewentryentity", event.getEntryProp().getName())) {

            // Deleted view rows match sub-entry rows index for index, because
            // fieldMapEntrySaveData writes the view rows in order and the move handlers re-save
            // after each move.
            fieldMapEntryRemoveDataRows(event.getRowIndexs());

        } else if (SWCStringUtils.equals("entryentity", event.getEntryProp().getName())) {

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // A deleted action row may remove a tree node, so the tree and the defaults are
            // rebuilt from the remaining rows.
            this.reloadMapRuleTreeView(entryEntity, true);

        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only the clear-confirmation callback is handled; other callback ids fall through with no
        // action.
        switch (messageBoxClosedEvent.getCallBackId()) {
            case "CALL_BACK_CLEAR_FIELD_MAP_VIEW":
                this.clearFieldMapValueCallBack(messageBoxClosedEvent);
                break;
            default:
                break;
        }
    }

    /**
     * Removes the sub-entry rows at the same indexes under the current "entryentity" row. Deleting
     * from the highest index down keeps the lower indexes valid: rows {3,1} with 4 sub-entry rows
     * are sorted to {1,3}, then 3 and 1 are deleted. Indexes at or past the sub-entry row count
     * are skipped.
     */
    private void fieldMapEntryRemoveDataRows(int[] rows) {
        int entryRowCount = this.getModel().getEntryRowCount("subentryentity");

        // Sorting a copy leaves the event's array in its original order.
        int[] sortedRows = rows.clone();
        Arrays.sort(sortedRows);
        // 只删除子分录中存在的行
        for (int i = sortedRows.length - 1; i >= 0; i--) {
            if (sortedRows[i] < entryRowCount) {
                this.getModel().deleteEntryRow("subentryentity", sortedRows[i]);
            }
        }

    }

    @Override
    public void afterMoveEntryUp(AfterMoveEntryEventArgs event) {
        // A move changes the row order, so the sub-entry is rewritten to stay aligned with the
        // view rows that deletion relies on.
        if (SWCStringUtils.equals("fieldmapviewentryentity", event.getEntryProp().getName())) {
            this.fieldMapEntrySaveData();
        }
    }

    @Override
    public void afterMoveEntryDown(AfterMoveEntryEventArgs event) {
        if (SWCStringUtils.equals("fieldmapviewentryentity", event.getEntryProp().getName())) {
            this.fieldMapEntrySaveData();
        }
    }

    /**
     * 字段映射分录过滤器
     * 
     * @return
     */
    private List<QFilter> getFieldMapFilter(BeforeF7SelectEvent event) {
        // Builds up to two filters for the plan F7: one on the selected objects and one on the
        // focused action. With no objects and no action node focused, the list is empty and the F7
        // is not narrowed.
        int row = event.getRow();

        List<QFilter> filters = new ArrayList<>();

        DynamicObject fieldMapRow = this.getModel().getEntryRowEntity("fieldmapviewentryentity", row);
        DynamicObjectCollection dynamicObjectCollection = fieldMapRow
                .getDynamicObjectCollection("actgfieldmapobjview");
        if (!CollectionUtils.isEmpty(dynamicObjectCollection)) {
            // The primary key values of the selected objects go into an "in" filter on the plan
            // entry's entity object number field.
            List<Object> objIds = dynamicObjectCollection.stream()
                    .map(dy -> dy.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
            filters.add(new QFilter("entryentity.entityobject.number", "in", objIds));

        }

        TreeView tv = this.getControl("fieldmaptree");

        // When the focused node is not an action node, the parsed Optional is empty and no action
        // filter is added.
        Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
        String nodeId = MapUtils.getString(focusNode, "id");

        if (SWCStringUtils.isNotEmpty(nodeId)) {
            Optional<String> actionId = CollaRuleNodeIdHelper.getInstance().parseActionId(nodeId);

            // The action id text is turned into a Long for the "payrollact.id" filter; text that
            // is not a number would throw NumberFormatException here.
            actionId.ifPresent(item -> filters.add(new QFilter("payrollact.id", "=", Long.valueOf(actionId.get()))));

        }

        return filters;
    }

    /**
     * 清空字段映射规则的录入部分前校验
     * 
     * @param event
     */
    private void clearFieldMapValue(PropertyChangedArgs event) {
        // Asks before the plan of an edited row is cleared; a row with no plan has nothing to
        // lose, so no confirm is shown.
        ChangeData[] changeSet = event.getChangeSet();
        if (null == changeSet || changeSet.length == 0) {
            return;
        }
        ChangeData changeData = changeSet[0];
        DynamicObject dataEntity = changeData.getDataEntity();
        DynamicObject dynamicObject = dataEntity.getDynamicObject("fieldmapview");
        if (null == dynamicObject) {
            return;
        }

        String fieldMapOldValue;
        DynamicObjectCollection oldValue = (DynamicObjectCollection) changeData.getOldValue();

        // The old object ids are joined with commas and sent as the confirm's custom value so that
        // cancel can restore them; old ids 11 and 12 give "11,12", no old objects give "".
        if (CollectionUtils.isEmpty(oldValue)) {
            fieldMapOldValue = "";
        } else {
            List<String> collect = oldValue.stream().map(mo -> mo.getString("fbasedataid.id"))
                    .collect(Collectors.toList());
            fieldMapOldValue = String.join(",", collect);
        }

        // The flag "1" is set by the cancel path just before it puts the old objects back; that
        // restore raises this handler again, and the flag makes it skip the confirm once and
        // remove itself.
        if (!"1".equals(this.getPageCache().get("showConfirm"))) {
            this.getView().showConfirm(
                    ResManager.loadKDString("修改“适用实体对象”，会清空“字段映射方案”，是否继续？", "PayRollActGrpFieldMapEdit_0",
                            "swc-hpdi-formplugin"),
                    null, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener("CALL_BACK_CLEAR_FIELD_MAP_VIEW", this), null,
                    fieldMapOldValue);
        } else {
            this.getPageCache().remove("showConfirm");
        }
    }

    /**
     * 清空字段映射规则
     * 
     * @param event
     */
    private void clearFieldMapValueCallBack(MessageBoxClosedEvent event) {

        // Both setValue calls on "fieldmapview" here use the two-argument form, which takes no row
        // index.
        if (event.getResult() == MessageBoxResult.Yes) {
            this.getModel().setValue("fieldmapview", null);
        } else if (event.getResult() == MessageBoxResult.Cancel) {
            // With no cached ids the row had no objects before, so there is nothing to restore and
            // the plan is cleared.
            String idCaches = event.getCustomVaule();
            if (SWCStringUtils.isEmpty(idCaches)) {
                this.getModel().setValue("fieldmapview", null);
                return;
            }

            String[] ids = idCaches.split(",");
            this.getPageCache().put("showConfirm", "1");
            // Restores the old objects as an id array; this raises propertyChanged again, which
            // then skips the confirm because of the flag set above.
            this.getModel().setValue("actgfieldmapobjview", ids);
        }
    }

    /**
     * 将字段映射中“适用实体对象”“字段映射方案”信息保存到子分录subentryentity中
     * 
     */
    private void fieldMapEntrySaveData() {

        // Rewrites the sub-entry of the action focused in the tree with one row per view row,
        // carrying its objects and plan id. When the focused node is not an action, or its action
        // has no row, it returns without changes.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // 获取字段映射视图分录数据
        DynamicObjectCollection entryEntityView = model
                .getEntryEntity("fieldmapviewentryentity");

        // 当前树获焦节点目标单据行下标
        TreeView tv = view.getControl("fieldmaptree");
        String focusNodeId = tv.getTreeState().getFocusNodeId();
        Integer index = this.getCurrentEntryRowByNodeId(focusNodeId);
        if (null == index) {
            return;
        }
        // An empty view entry clears the sub-entry of the current row here; the code below then
        // clears the focused row's sub-entry too and writes no rows.
        if (CollectionUtils.isEmpty(entryEntityView)) {
            // 视图分录为空时清空子分录
            model.deleteEntryData("subentryentity");
        }

        // 记住当前行，保存完后恢复
        AbstractFormDataModel dataModel = (AbstractFormDataModel) model;
        // The current row is saved so the user's selection in "entryentity" is restored after the
        // sub-entry is written.
        int currentRow = dataModel.getEntryCurrentRowIndex("entryentity");

        // Sub-entry calls act on the current parent row, so the focused action's row must be made
        // current before deleting and creating.
        model.setEntryCurrentRowIndex("entryentity", index);
        // 清空目标行的子分录
        model.deleteEntryData("subentryentity");
        // Batch creation is bracketed by beginInit and endInit, as in initFieldMapSubEntry and
        // fieldMapEntryLoadData.
        dataModel.beginInit();

        // The field order here fixes the order of addRow's arguments: the objects collection, then
        // the plan id.
        TableValueSetter setter = new TableValueSetter();
        setter.addField("actgfieldmapobj");
        setter.addField("fieldmap");

        for (DynamicObject dynamicObject : entryEntityView) {
            DynamicObjectCollection dynamicObjectCollection = dynamicObject
                    .getDynamicObjectCollection("actgfieldmapobjview");
            DynamicObject fieldMapView = dynamicObject
                    .getDynamicObject("fieldmapview");

            // A view row with no plan writes a null plan into the sub-entry.
            setter.addRow(dynamicObjectCollection, null == fieldMapView ? null : fieldMapView.get("id"));
        }

        dataModel.batchCreateNewEntryRow("subentryentity", setter);
        dataModel.endInit();
        dataModel.setEntryCurrentRowIndex("entryentity", currentRow);
        // The rewritten sub-entry is pushed to the client view.
        view.updateView("subentryentity");

    }

    /**
     * 为尚未配置字段映射的算薪动作设置默认的系统预置字段映射方案
     */
    private void setFieldMapSubEntryDefaultValue() {
        // Picks default plans only for action rows whose action has trigger entries and whose
        // sub-entry is empty. It gathers each row's trigger ids, keeps triggers marked
        // ismustfieldmapping "1" and their entity object values, loads matching system-preset
        // plans, and for each row takes a plan whose entry covers every required object with an
        // api deployment tied to the message subscriber. Matches are written by
        // initFieldMapSubEntry; rows that already have data are never overwritten.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (null == entryEntity || entryEntity.isEmpty()) {
            return;
        }
        Map<Integer, List<Long>> payRollGrpTriggerMap = new HashMap<>(entryEntity.size());
        List<Long> allTriggerIds = new ArrayList<>(10);

        List<Long> payRollActIds = new ArrayList<>(entryEntity.size());

        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = (DynamicObject) entryEntity.get(i);
            // Every row's action id is kept, including rows skipped below, so the plan query's
            // action filter covers all actions on the form.
            payRollActIds.add(dynamicObject.getLong("payrollact.id"));
            DynamicObjectCollection payrollactEntryentity = dynamicObject.getDynamicObjectCollection("payrollact.entryentity");
            if (null == payrollactEntryentity || payrollactEntryentity.isEmpty()) {
                continue;
            }
            DynamicObjectCollection subEntry = dynamicObject.getDynamicObjectCollection("subentryentity");
            // 已经存在，则不再初始化默认值
            if (!CollectionUtils.isEmpty(subEntry)) {
                continue;
            }
            List<Long> triggerIds = payrollactEntryentity.stream().map((item) -> item.getLong("triggercolla.id")).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(triggerIds)){
                continue;
            }
            allTriggerIds.addAll(triggerIds);

            // Keys are row indexes and each index is visited once, so the get always returns null
            // here and a new list is stored.
            List<Long> longs = payRollGrpTriggerMap.get(i);
            if (null == longs || longs.isEmpty()) {
                longs = new ArrayList<>(10);
                payRollGrpTriggerMap.put(i, longs);
            }
            longs.addAll(triggerIds);
        }

        SWCDataServiceHelper triggerCollasOrm = new SWCDataServiceHelper("hsbs_triggercolla");
        DynamicObjectCollection triggerCollas = triggerCollasOrm.queryOriginalCollection("id,entityobject.id,ismustfieldmapping"
                , new QFilter[]{new QFilter("id", "in", allTriggerIds)});
        if (null == triggerCollas || triggerCollas.isEmpty()) {
            return;
        }

        // Indexes the loaded triggers by id so each row's trigger ids can be looked up below.
        Map<Long, DynamicObject> triggerCollaData = new HashMap<>(triggerCollas.size());

        for (DynamicObject triggerColla : triggerCollas) {
            triggerCollaData.put(triggerColla.getLong("id"), triggerColla);
        }


        // 每一条云协同必须字段映射的实体对象集合
        Map<Integer, List<String>> payRollActGrpMap = new HashMap<>(entryEntity.size());
        // 所有必须字段映射的实体对象集合，用于去已发布的字段映射方案中过滤数据
        Set<String> allObjectNumber = new HashSet<>(16);
        // A row gets a list as soon as one of its triggers is required, even when that trigger's
        // entity object value is empty; an empty list later matches no plan, because
        // isFieldMapContainAllObject returns null for it.
        payRollGrpTriggerMap.forEach((index,triggerCollaIds) -> {
            for (Long triggerCollaId : triggerCollaIds) {
                DynamicObject triggerColla = triggerCollaData.get(triggerCollaId);
                if (triggerColla == null) {
                    continue;
                }
                String isMustFieldMapping = triggerColla.getString("ismustfieldmapping");
                if (!"1".equals(isMustFieldMapping)) {
                   continue;
                }
                List<String> objects = payRollActGrpMap.get(index);
                if (objects == null) {
                    objects = new ArrayList<>(10);
                    payRollActGrpMap.put(index,objects);
                }
                // The value kept under the name objectNumber is read from the trigger's
                // "entityobject.id" field and is compared below with the keys of the plan map.
                String objectNumber = triggerColla.getString("entityobject.id");
                if (SWCStringUtils.isEmpty(objectNumber)) {
                    continue;
                }
                objects.add(objectNumber);
                allObjectNumber.add(objectNumber);
            }
        });

        if (payRollActGrpMap.isEmpty()) {
            // 说明触发器没有必填字段映射实体对象，此处直接退出，不再进行默认值匹配
            return;
        }

        SWCDataServiceHelper fieldMapOrm = new SWCDataServiceHelper("hsbs_fieldmap");
        // 查询系统预置、已审核且可用，并适用于当前算薪动作和实体对象的字段映射方案
        QFilter sysPresetFilter = new QFilter("issyspreset", "=", "1");
        QFilter payRollActFilter = new QFilter("payrollact", "in", payRollActIds);
        QFilter objectFilter = new QFilter("entryentity.entityobject.number", "in", allObjectNumber);
        QFilter statusFilter = new QFilter("status", "in", "C");
        QFilter enableFilter = new QFilter("enable", "in", "1");

        DynamicObject[] fieldMapObjects = fieldMapOrm.query("id,name,number,entityobject.number,apideploy",
                new QFilter[]{sysPresetFilter, objectFilter,payRollActFilter,enableFilter,statusFilter});

        // key:字段映射id ，value：实体对象编码与接口部署id的对应关系
        Map<Long,Map<String,Long>> fieldMapObjectMap = new HashMap<>(fieldMapObjects.length);

        for (int i = 0; i < fieldMapObjects.length; i++) {
            DynamicObject fieldMapObject = fieldMapObjects[i];
            long fieldMapId = fieldMapObject.getLong("id");
            // Plans with an empty entry give null and are left out of the candidates.
            Map<String,Long> objectSet = getFileMapAllObjectSet(fieldMapObject);
            if (objectSet == null || objectSet.isEmpty()) {
                continue;
            }
            fieldMapObjectMap.put(fieldMapId,objectSet);
        }

        // The api deployment ids tied to the form's message subscriber limit which plan entries
        // can be used.
        String msgSubNo = this.getModel().getDataEntity().getString("msgsubscriber.msgsubno");
        Set<Long> apiIds = PayRollActGrpHelper.getApiIds(msgSubNo);

        // 需要插入的子分录数据 key：分录下标，value：实体对象编码与字段映射id
        Map<Integer,Map<String,Long>> insertData = new HashMap<>(entryEntity.size());
        payRollActGrpMap.forEach((index,objectNameList) -> {
            // 筛选出匹配的字段映射方案
            Long fieldMapId = isFieldMapContainAllObject(fieldMapObjectMap,objectNameList,apiIds);
            if (fieldMapId != null && fieldMapId > 0) {
                Map<String,Long> subEntryData = new HashMap<>(1);
                // The required objects are joined with "#" into one key and split again in
                // initFieldMapSubEntry; ["A","B"] becomes "A#B" and then {"A","B"}.
                subEntryData.put(objectNameList.stream().collect(Collectors.joining("#")),fieldMapId);
                insertData.put(index,subEntryData);
            }
        });

        if (CollectionUtils.isEmpty(insertData)) {
            // 没有要插入的数据，可以直接结束
            return;
        }

        // Only rows with a matching plan reach this call; all other rows keep an empty sub-entry.
        initFieldMapSubEntry(insertData);
    }

    /**
     * For each parent row index, makes that row current, creates one sub-entry row per key, and
     * sets the split objects and the plan id, using both the sub-entry row index and the parent
     * index. The original current row is restored afterwards.
     */
    private void initFieldMapSubEntry(Map<Integer, Map<String, Long>> insertData) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        int lastIndex = model.getEntryCurrentRowIndex("entryentity");

        model.beginInit();
        insertData.forEach((index,data) -> {
            model.setEntryCurrentRowIndex("entryentity",index);
            data.forEach((key,value) -> {
                String[] split = key.split("#");
                int newEntryRow = model.createNewEntryRow("subentryentity");
                model.setValue("actgfieldmapobj",split,newEntryRow,index);
                model.setValue("fieldmap",value,newEntryRow,index);
            });
        });
        model.endInit();
        model.setEntryCurrentRowIndex("entryentity", lastIndex);
    }

    /**
     * Returns the first plan, in HashMap iteration order, for which every one of the given objects
     * maps to an api deployment in apiIds. Returns null when nothing matches or either input is
     * empty.
     */
    private Long isFieldMapContainAllObject(Map<Long, Map<String, Long>> fieldMapObjectMap, List<String> objectNumbers,Set<Long> apiIds) {
        // With no plans or no required objects nothing can match; an empty apiIds is not tested
        // here, but then every object fails the contains check below and null is returned.
        if (CollectionUtils.isEmpty(fieldMapObjectMap) || CollectionUtils.isEmpty(objectNumbers)){
            return null;
        }

        Set<Map.Entry<Long, Map<String, Long>>> entries = fieldMapObjectMap.entrySet();
        for (Map.Entry<Long, Map<String, Long>> entry : entries){
            Long fieldMapId = entry.getKey();
            Map<String, Long> objectNameMap = entry.getValue();
            if (CollectionUtils.isEmpty(objectNameMap)) {
                continue;
            }
            boolean flag = true;
            // Example: objects [A, B], plan P1 maps A to 7 and B to 8, apiIds {7, 8}: both pass,
            // so P1's id is returned; if apiIds were {7}, B would rule P1 out.
            for (String objectNumber : objectNumbers) {
                // An object missing from the plan gives null and rules the plan out.
                Long apiId = objectNameMap.get(objectNumber);
                if (apiId == null || !apiIds.contains(apiId)) {
                    flag = false;
                    break;
                }
            }
            if (flag) {
                return fieldMapId;
            }
        }
        return null;
    }

    /**
     * Maps each entry row's entity object number to its api deployment id; when one number appears
     * in two rows, the later row's id is kept.
     */
    private Map<String, Long> getFileMapAllObjectSet(DynamicObject fieldMapObject) {

        DynamicObjectCollection dynamicObjectCollection = fieldMapObject.getDynamicObjectCollection("entryentity");
        if (null == dynamicObjectCollection || dynamicObjectCollection.isEmpty()) {
            return null;
        }
        Map<String,Long> result = new HashMap<>(dynamicObjectCollection.size());

        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            String objectNumber = dynamicObject.getString("entityobject.number");
            Long apiId = dynamicObject.getLong("apideploy.id");
            result.put(objectNumber,apiId);
        }
        return result;
    }

    /**
     * 根据树节点id的获取对应更新的算薪动作，再根据算薪动作获取在字段映射规则的下标
     *
     * @param nodeId
     * @return
     */
    private Integer getCurrentEntryRowByNodeId(String nodeId) {
        // Callers treat null as "nothing to do", so a focused node that is not an action, or an
        // action with no row, leaves the entries untouched.
        Optional<String> actionId = CollaRuleNodeIdHelper.getInstance().parseActionId(nodeId);
        if (!actionId.isPresent()) {
            return null;
        }
        return PayRollActGrpHelper.getRowIndexByPayRollActId(this.getView(), actionId.get());

    }

    /**
     * 根据适用实体对象是否为空，设置字段映射方案是否可编辑
     */
    private void fieldMapEntryRefreshLayout() {
        // The plan cell of each view row is enabled only while that row has at least one object; a
        // new row with no objects gets a disabled plan cell.
        DynamicObjectCollection entryEntity = this.getModel()
                .getEntryEntity("fieldmapviewentryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entryRowData = (DynamicObject) entryEntity.get(i);
            DynamicObjectCollection filedMapObjects = entryRowData
                    .getDynamicObjectCollection("actgfieldmapobjview");
            this.getView().setEnable(!CollectionUtils.isEmpty(filedMapObjects), i, "fieldmapview");
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs event) {
        // A new view row has no objects yet, so the refresh disables its plan cell.
        if (SWCStringUtils.equals("fieldmapviewentryentity", event.getEntryProp().getName())) {
            this.fieldMapEntryRefreshLayout();
        }
        if (SWCStringUtils.equals("entryentity", event.getEntryProp().getName())) {
            // A new action row may add a tree node and may need default plans, so both are
            // rebuilt.
            this.reloadMapRuleTreeView(null, false);
        }

    }

    /**
     * Falls back to the model's "entryentity" when the given collection is null or empty. The
     * helper returns a map from action id to trigger id to trigger attributes, which drives both
     * the tree and the page cache; the defaults are filled after the tree on every reload.
     */
    private void reloadMapRuleTreeView(DynamicObjectCollection entryEntity, boolean isForce) {
        DynamicObjectCollection reloadData = entryEntity;
        if (CollectionUtils.isEmpty(reloadData)) {
            reloadData = this.getModel().getEntryEntity("entryentity");
        }
        Map<Long, Map<Long, Map<String, Object>>> fieldMap = PayRollActGrpHelper
                .getAllTriggerCollaIsFiledMaps(reloadData);
        reloadFieldMapTree(reloadData, fieldMap, isForce);

        // 初始化分录默认值
        this.setFieldMapSubEntryDefaultValue();
    }

    /**
     * 重新加载字段映射树，并设置树节点的页面缓存数据
     *
     * @param dyList
     * @param fieldMap
     * @param isClearSettingData
     */
    private void reloadFieldMapTree(DynamicObjectCollection dyList, Map<Long, Map<Long, Map<String, Object>>> fieldMap,
                                    boolean isClearSettingData) {
        // Clears all nodes first, then either clears the view entry and both caches (no rows, no
        // field-map data, or an empty "payrollactgtpl") or builds one root node per action row
        // that has at least one required trigger. Each node's data is the action serialized to
        // JSON. The node list is cached because the search and focus code read nodes from the
        // cache, not from the control.
        TreeView filedMapTreeView = getView().getControl("fieldmaptree");
        filedMapTreeView.deleteAllNodes();
        if (CollectionUtils.isEmpty(dyList) || CollectionUtils.isEmpty(fieldMap)
                || PayRollActGrpHelper.isValueNull(this.getView(), "payrollactgtpl")) {
            this.getModel().deleteEntryData("fieldmapviewentryentity");
            this.getView().getPageCache().put("FIELD_MAP_TREE_DATA", null);
            this.getView().getPageCache().put("IS_FIELD_MAP_ENABLED_DATA", null);
            return;
        }
        List<TreeNode> nodes = new ArrayList<>(10);

        for (DynamicObject newValue : dyList) {
            Long payRollActId = newValue.getLong("payrollact.id");

            Map<Long, Map<String, Object>> map = fieldMap.get(payRollActId);
            // Actions whose triggers are all optional get no node, so the user cannot select them
            // for field mapping.
            if (null == map || !this.isFieldMap(map)) {
                continue;
            }

            TreeNode node = new TreeNode(null, CollaRuleNodeIdHelper.getInstance().genActionNodeId(payRollActId),
                    newValue.getString("payrollact.name"));
            node.setData(DynamicObjectJsonSerializer
                    .convertDynamicObjectToJson(newValue.getDynamicObject("payrollact")));
            nodes.add(node);
        }

        try {
            // Both caches are written before the nodes are added, so they stay consistent with
            // what the tree shows.
            this.getView().getPageCache().put("FIELD_MAP_TREE_DATA",
                    SWCJSONUtils.toString(nodes));
            this.getView().getPageCache().put("IS_FIELD_MAP_ENABLED_DATA",
                    SWCJSONUtils.toString(fieldMap));

        } catch (IOException ex) {
            LOGGER.info("parse json error.", ex);
            // On a JSON failure the tree stays empty, since the nodes were deleted above and are
            // never added.
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        }

        filedMapTreeView.addNodes(nodes);
    }

    private Boolean isFieldMap(Map<Long, Map<String, Object>> map) {
        if (CollectionUtils.isEmpty(map)) {
            return Boolean.FALSE;
        }
        // A trigger without an "isMust" value counts as false; {t1:{isMust:false},
        // t2:{isMust:true}} gives a count of 1 and so TRUE.
        long count = map.entrySet().stream()
                .filter(ma -> MapUtils.getBoolean(ma.getValue(), "isMust", Boolean.FALSE))
                .count();

        return count > 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * 处理搜索框回车搜索
     */
    @Override
    public void search(SearchEnterEvent event) {

        // Search controls are dispatched by key; only "fieldmapsearch" is handled.
        Search source = (Search) event.getSource();
        String key = source.getKey();
        if (SWCStringUtils.isEmpty(key)) {
            return;
        }
        switch (key) {
            case "fieldmapsearch":
                this.searchFieldMap(event.getText());
                break;
            default:
                break;
        }

    }

    /**
     * Repeated Enter with the same text walks through the matches one at a time, because the
     * position of the last hit is kept in the search cache between calls.
     */
    private void searchFieldMap(String searchText) {
        // 执行搜索业务
        PayRollActSearchEntity search = this.beforeDoTreeSearch(searchText, "FIELD_MAP_TREE_DATA",
                "CACHE_FIELD_MAP_SEARCH_DATA", "fieldmaptree");
        // 获取当前搜索匹配结果
        Integer resultindex = this.doTreeSearch(search);
        // 将搜索结果选中且放入到缓存里
        this.afterDoTreeSearch(search, resultindex, "CACHE_FIELD_MAP_SEARCH_DATA");
    }

    private void afterDoTreeSearch(PayRollActSearchEntity search, Integer resultindex, String cacheName) {

        // With no further match the cache is cleared, so the next Enter starts again from the
        // first node.
        if (null == resultindex) {
            this.clearTreeNodeSearchCache(cacheName);
            this.getView().showTipNotification(ResManager.loadKDString("没有更多搜索结果。", "PayRollActGrpFieldMapEdit_1",
                    "swc-hpdi-formplugin"));
            return;
        }

        TreeNode treeNode = search.getTreeNodeList().get(resultindex);
        TreeView treeView = this.getView().getControl(search.getTreeName());
        treeView.focusNode(treeNode);
        treeView.expand(treeNode.getId());
        // Focusing, expanding and raising a click on the hit uses the node's parent id and its own
        // id.
        treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
        this.setTreeNodeSearchCache(cacheName, search.getSearchText(), resultindex);

    }

    /**
     * 设置树节点搜索缓存
     */
    private void setTreeNodeSearchCache(String cahceName, String searchText, Integer currentResultIndex) {

        // Stores the text and the hit index so the next search can resume after this hit.
        Map<String, Object> cacheMap = new HashMap<>();
        cacheMap.put("lastSearchText", searchText);
        cacheMap.put("currentResultIndex", currentResultIndex);
        SWCPageCache swcPageCache = new SWCPageCache(this.getView());
        swcPageCache.put(cahceName, cacheMap);

    }

    /**
     * 清除树节点搜索缓存
     */
    private void clearTreeNodeSearchCache(String cahceName) {
        SWCPageCache swcPageCache = new SWCPageCache(this.getView());
        // Storing null drops the saved position, which beforeDoTreeSearch then reads as an empty
        // cache.
        swcPageCache.put(cahceName, null);

    }

    /**
     * 获取名字相似的节点的下标
     */
    private Integer doTreeSearch(PayRollActSearchEntity search) {

        // Returns the index of the next node whose text contains the search text. Example: nodes
        // ["Calc A","Pay B","Calc C"] and text "Calc": the first Enter gives 0, the second starts
        // at 1 and gives 2, the third starts at 3 and gives null, and the fourth starts again at
        // 0.
        String searchText = search.getSearchText();
        String lastSearchText = search.getLastSearchText();
        List<TreeNode> treeNodeList = search.getTreeNodeList();
        if (CollectionUtils.isEmpty(treeNodeList)) {
            return null;
        }

        if (!SWCStringUtils.equalsIgnoreCase(lastSearchText, searchText)) {
            // The text comparison ignores case but the contains match below does not. With no
            // cached search the last text is unset, so a non-null search text also resets the
            // position to -1.
            search.setCurrentResultIndex(-1);
        }

        // 从上次搜索结果的下一个节点开始查找
        for (int i = search.getCurrentResultIndex() + 1; i < treeNodeList.size(); i++) {
            TreeNode tempTreeNode = treeNodeList.get(i);
            if (tempTreeNode.getText().contains(searchText)) {
                return i;
            }
        }
        return null;

    }

    /**
     * 树搜索前准备好搜索需要的参数
     *
     * @param searchText
     *            搜索条件
     * @param treeDataCacheName
     *            树原始缓存名
     * @param searchDataCacheName
     *            树搜索缓存名
     * @param treeName
     *            树名称
     * @return
     */
    private PayRollActSearchEntity beforeDoTreeSearch(String searchText, String treeDataCacheName,
            String searchDataCacheName, String treeName) {

        // Reads the cached tree nodes and flattens them with the helper so nested nodes are
        // searched too; an empty tree cache leaves the node list unset, and doTreeSearch then
        // returns null. The saved text and position come from the separate search cache.
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        List<TreeNode> treeNodes = null;
        PayRollActSearchEntity search = new PayRollActSearchEntity();
        try {
            String treeDataCache = this.getView().getPageCache().get(treeDataCacheName);
            if (!SWCStringUtils.isEmpty(treeDataCache)) {
                // 反序列化缓存中的树节点
                treeNodes = (List<TreeNode>) SWCJSONUtils.cast(treeDataCache, List.class, TreeNode.class);

                // 获取所有层级的树节点用于搜索
                List<TreeNode> allTreeNodes = PayRollActGrpHelper.getAllTreeNodes(treeNodes);
                search.setTreeNodeList(allTreeNodes);
            }

        } catch (IOException e) {
            LOGGER.error("json序列化错误", e);
            throw new KDBizException(e, PayRollActGrpHelper.getDefaultErrorCode());
        }

        search.setTreeName(treeName);
        search.setSearchText(searchText);

        // Without a saved search only the tree, name and text are set, and doTreeSearch starts
        // from the first node.
        Map<String, Object> fieldMapSearchCache = (Map<String, Object>) pageCache.get(searchDataCacheName, Map.class);
        if (CollectionUtils.isEmpty(fieldMapSearchCache)) {
            return search;
        }

        search.setLastSearchText((String) fieldMapSearchCache.get("lastSearchText"));
        // The saved position is read back as an Integer, the type setTreeNodeSearchCache stores.
        search.setCurrentResultIndex((Integer) fieldMapSearchCache.get("currentResultIndex"));

        return search;
    }

    /**
     * Registered in both registration methods but takes no action.
     */
    @Override
    public void tabBatchClose(TabBatchCloseEvent tabBatchCloseEvent) {
        // 无需处理

    }

    @Override
    public void tabSelected(TabSelectEvent event) {
        // Only the field-map tab page triggers work; other tabs are ignored.
        String tabKey = event.getTabKey();
        if (SWCStringUtils.isEmpty(tabKey)) {
            return;
        }
        switch (tabKey) {
            case "fieldmaptabpageap":
                this.selectFieldMapTabPage();
                break;

            default:
                break;
        }

    }

    /**
     * Reads the tree's focused node before switching the detail tab to "mapdetail" (both selected
     * and made active), then focuses that node again and raises its click. A JSON failure is only
     * logged, so the tab switch stays and the panel is left as it was.
     */
    private void selectFieldMapTabPage() {

        // 获取当前树获焦树节点Id
        TreeView mapView = this.getControl("fieldmaptree");
        String focusNodeId = mapView.getTreeState().getFocusNodeId();

        // 切换tab到字段映射页签
        Tab setDetail = this.getControl("setdetail");
        setDetail.selectTab("mapdetail");
        setDetail.activeTab("mapdetail");

        // 选中当前字段映射树获焦树节点Id
        try {
            this.focusFieldMapNodeById(focusNodeId, Boolean.TRUE);
        } catch (IOException e) {
            LOGGER.info("focusFieldMapNodeById error.", e);
        }

    }

    /**
     * The "fieldmapflex" panel is shown only when a node was found. The focused id is then read
     * back from the tree state rather than taken from nodeId, because an empty nodeId means the
     * first leaf was focused instead.
     */
    private Boolean focusFieldMapNodeById(String nodeId, Boolean isClick) throws IOException {
        // 聚焦字段映射树节点

        Boolean result = this.focusNodeById(this.getControl("fieldmaptree"),
                "FIELD_MAP_TREE_DATA", nodeId, isClick);
        // 未找到节点时隐藏字段映射面板
        this.getView().setVisible(result, "fieldmapflex");

        if (result) {
            // 加载当前节点的字段映射分录
            TreeView treeView = this.getControl("fieldmaptree");
            String focusNodeId = treeView.getTreeState().getFocusNodeId();
            this.fieldMapEntryLoadData(this.getCurrentEntryRowByNodeId(focusNodeId));
        }
        return result;
    }

    /**
     * 将子分录数据加载到字段映射视图分录
     */
    private void fieldMapEntryLoadData(Integer entryRowNum) {
        // A null row skips everything, so the view entry keeps its old rows. Otherwise the parent
        // row is made current, the view entry is cleared, and each sub-entry row is copied into it
        // with its objects and plan id; an empty sub-entry leaves the view empty.
        if (null == entryRowNum) {
            return;
        }
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        model.setEntryCurrentRowIndex("entryentity", entryRowNum);

        model.deleteEntryData("fieldmapviewentryentity");

        // 数据加载
        DynamicObjectCollection subEntryEntity = model.getEntryEntity("subentryentity");
        if (CollectionUtils.isEmpty(subEntryEntity)) {
            return;
        }
        AbstractFormDataModel dataModel = (AbstractFormDataModel) model;
        dataModel.beginInit();

        TableValueSetter setter = new TableValueSetter();
        setter.addField("actgfieldmapobjview");
        setter.addField("fieldmapview");

        for (DynamicObject dynamicObject : subEntryEntity) {
            DynamicObjectCollection actgFiledMapObjs = dynamicObject
                    .getDynamicObjectCollection("actgfieldmapobj");
            DynamicObject fieldMapDyObj = dynamicObject
                    .getDynamicObject("fieldmap");
            setter.addRow(actgFiledMapObjs, null == fieldMapDyObj ? null : fieldMapDyObj.get("id"));
        }

        dataModel.batchCreateNewEntryRow("fieldmapviewentryentity", setter);
        dataModel.endInit();
        // Copying stored data into the view is not a user edit, so the form is marked unchanged.
        model.setDataChanged(false);

        view.updateView("fieldmapviewentryentity");
        // Both entries are refreshed and then the plan cells are enabled or disabled for the
        // loaded rows.
        view.updateView("subentryentity");
        // 刷新字段映射方案的可编辑状态
        fieldMapEntryRefreshLayout();

    }

    /**
     * 根据节点id聚焦树节点，节点id为空时聚焦第一个叶子节点
     */
    private Boolean focusNodeById(TreeView treeView, String treeNodeCacheName, String nodeId, Boolean isClick)
            throws IOException {

        // Rebuilds the node list from the page cache and returns FALSE when the cache is empty or
        // holds no nodes. With an empty nodeId only the first root is used: its first leaf is
        // focused and clicked when isClick is true, and TRUE is returned either way. Otherwise
        // each root is searched up to three levels deep, and the first hit is focused and, if
        // isClick, clicked.
        String fieldRuleTreeStr = this.getView().getPageCache().get(treeNodeCacheName);
        if (SWCStringUtils.isEmpty(fieldRuleTreeStr)) {
            return Boolean.FALSE;
        }
        List<TreeNode> treeNodes = (List<TreeNode>) SWCJSONUtils.cast(fieldRuleTreeStr, List.class, TreeNode.class);
        if (CollectionUtils.isEmpty(treeNodes)) {
            return Boolean.FALSE;
        }
        TreeNode leafChild;
        for (TreeNode treeNode : treeNodes) {
            if (SWCStringUtils.isEmpty(nodeId)) {

                leafChild = this.getFirstLeafChild(treeNode);
                if (isClick && leafChild != null) {
                    treeView.focusNode(leafChild);
                    // An empty parent id is passed as null, as for a root node.
                    treeView.treeNodeClick(SWCStringUtils.isEmpty(leafChild.getParentid()) ? null
                            : leafChild.getParentid(), leafChild.getId());
                }

                return Boolean.TRUE;
            }

            // 在三层范围内按节点id查找
            TreeNode tmpNode = treeNode.getTreeNode(nodeId, 3);
            if (null == tmpNode) {
                continue;
            }
            treeView.focusNode(tmpNode);

            if (isClick) {
                treeView.treeNodeClick(tmpNode.getParentid(), nodeId);
            }

            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }

    /**
     * Follows the first child at each level; a node with no children is its own leaf. Example:
     * root R with children [A, B] and A with child A1 gives A1.
     */
    public TreeNode getFirstLeafChild(TreeNode treeNode) {

        List<TreeNode> children = treeNode.getChildren();
        if (null == children || children.isEmpty()) {
            return treeNode;
        }
        return this.getFirstLeafChild(children.get(0));

    }
}
