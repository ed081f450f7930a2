/*
 * Edits a subscribed-API parameter setting. Choosing a subscribed business event fills the
 * "entryentity" rows with the API deploy records that SubApiSettingHelper returns for it. Each
 * row's input and output parameter sub-entries are then filled, either from the API's XML
 * description (type "1") or from the deploy record's own input and output entries. A tree view
 * mirrors the rows with one leaf per row; clicking a leaf makes that row current and copies its
 * convert flag and target object into header fields. Page cache state links each confirm dialog to
 * its callback, holds the tree nodes for search, and remembers the last search hit. The enable
 * operation is cancelled and re-invoked with a background flag when other enabled settings share
 * the same subscriber.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.basedata.SubApiSettingHelper;
import kd.swc.hpdi.common.entity.ApiXmlData;
import kd.swc.hpdi.common.entity.ApiXmlParam;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.ReflectUtils;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public class SubApiSettingEdit extends SWCDataBaseEdit implements BeforeF7SelectListener, TreeNodeClickListener, SearchEnterListener {

    /**
     * Used only to log JSON conversion failures while reading or writing the tree node cache.
     */
    private static final Log LOGGER = LogFactory.getLog(SubApiSettingEdit.class);

    /**
     * 系统默认生成对象的API对象。
     */
    private static final Map<Long, String> DEFAULT_API_NUMBER_MAP;

    /**
     * 回调标识。确认删除Api方案
     */
    public static final String CONFIRM_CALLBACK_DELETE_API = "CONFIRM_CALLBACK_DELETE_API";

    static {
        // Keyed by API deploy id. A row for any id found here gets its convert flag set to true
        // and its target object prefilled with the mapped value, and initTargetObjectEnable locks
        // both header fields for that API.
        Map<Long, String> dataMap = new HashMap<>(16);
        dataMap.put(1400967165800215552L, "hsas_pereduexp");
        dataMap.put(1355771386509054976L, "hsas_personhr");
        dataMap.put(1355777059179385856L, "hsas_employee");
        dataMap.put(1355810811012109312L, "hsas_depemp");
        dataMap.put(1355822002220487680L, "hsas_cmpemp");
        dataMap.put(1355825638925219840L, "hsas_managingscope");
        dataMap.put(1355835341138900992L, "hsas_empposorgrelhr");
        dataMap.put(1355843782897226752L, "hsas_empentrel");
        dataMap.put(1352894602364871680L, "hsas_empjobrel");
        dataMap.put(1352921235960390656L, "hsas_perserlen");
        dataMap.put(1352935241186161664L, "hsas_perprotitlehr");
        dataMap.put(1352938855451472896L, "hsas_pernontsprop");
        dataMap.put(1352940460947158016L, "hsas_pertsprop");
        dataMap.put(1341892060726262784L, "hsas_trialperiod");

        // Static map shared by every form instance, so it is wrapped to stop later puts.
        DEFAULT_API_NUMBER_MAP = Collections.unmodifiableMap(dataMap);
    }

    /**
     * 字段名称标识匹配表达式。不能以数字开头。不能有空格。不能空
     */
    private static final Pattern FIELD_KEY_PATTERN = Pattern.compile("[^\\w\\d_]+|^\\d");

    /**
     * Property keys used on the sub-entries: fieldkey, fieldtype and fieldname are written to
     * input sub rows, while apifieldkey, apifieldname, apifieldtype, mapfieldkey and entityname
     * are written to output sub rows. The input* and output* keys are read from the deploy
     * record's own entries.
     */
    public static final String FIELD_FIELD_KEY = "fieldkey";
    public static final String FIELD_MSG_SUBSCRIBER = "msgsubscriber";
    public static final  String ENTRY_INPUT_SUB_ENTRY_ENTITY = "inputsubentryentity";
    public static final String ENTRY_OUTPUT_SUB_ENTRY_ENTITY = "outputsubentryentity";
    public static final String ENTRY_INPUT_ENTRY_ENTITY = "inputentryentity";
    public static final String ENTRY_OUTPUT_ENTRY_ENTITY = "outputentryentity";
    public static final String FIELD_API_DEPLOY = "apideploy";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_ENTITY_NAME = "entityname";
    public static final String FIELD_MAP_FIELD_KEY = "mapfieldkey";
    public static final String FIELD_MAP_BASE_DATA = "mapbasedata";
    public static final String FIELD_MSG_PUBLISHER = "msgpublisher";
    public static final String FIELD_API_FIELD_KEY = "apifieldkey";
    public static final String FIELD_OUTPUT_FIELD_KEY = "outputfieldkey";
    public static final String FIELD_API_FIELD_NAME = "apifieldname";
    public static final String FIELD_API_FIELD_TYPE = "apifieldtype";
    public static final String FIELD_OUTPUT_FIELD_NAME = "outputfieldname";
    public static final String FIELD_OUTPUT_FIELD_TYPE = "outputfieldtype";
    public static final String FIELD_INPUT_FIELD_KEY = "inputfieldkey";
    public static final String FIELD_FIELD_TYPE = "fieldtype";
    public static final String FIELD_FIELD_NAME = "fieldname";
    public static final String FIELD_INPUT_FIELD_TYPE = "inputfieldtype";
    public static final String FIELD_INPUT_FIELD_NAME = "inputfieldname";

    /**
     * 修改已订阅的业务事件回调标识。
     */
    public static final String CONFIRM_CALLBACK_MSG_SUBSCRIBER = "CONFIRM_CALLBACK_MSG_SUBSCRIBER";
    /**
     * 确认是否启用替换数据。
     */
    public static final String CONFIRM_CALLBACK_ENABLE_REPLACE = "CONFIRM_CALLBACK_ENABLE_REPLACE";
    /**
     * 已订阅的业务事件修改前的数据。
     */
    public static final String CACHE_MSG_SUBSCRIBER_CHANGE_SET_DATA = "CACHE_MSG_SUBSCRIBER_CHANGE_SET_DATA";
    /**
     *  确认弹出框是否弹出。
     */
    public static final String CACHE_MSG_SUBSCRIBER_IS_SHOW_CONFIRM = "CACHE_MSG_SUBSCRIBER_IS_SHOW_CONFIRM";
    /**
     * 缓存API树节点数据
     */
    public static final String CACHE_API_TREE_NODE_DATA = "CACHE_API_TREE_NODE_DATA";
    /**
     * 缓存树搜索数据
     */
    public static final String CACHE_TREE_SEARCH_DATA = "CACHE_TREE_SEARCH_DATA";
    /**
     * 缓存是否后台调用启用操作。
     */
    public static final String IS_BACKGROUND_INVOKE_ENABLE_OP = "IS_BACKGROUND_INVOKE_ENABLE_OP";

    /**
     * Page cache key for the ids of other enabled settings with the same subscriber;
     * beforeEnableOperation writes it and onEnableReplaceCallback reads and removes it.
     */
    public static final String CACHE_DELETE_DATA_IDS = "CACHE_DISABLE_DATA_IDS";

    /**
     * Control keys of the API tree and its search box, registered in registerListener.
     */
    public static final String CONTROL_TREE_VIEW = "treeviewap";
    public static final String CONTROL_SEARCH = "searchap";

    /**
     * Keys inside the map stored under CACHE_TREE_SEARCH_DATA.
     */
    public static final String LAST_SEARCH_INDEX = "lastSearchIndex";
    public static final String LAST_SEARCH_TEXT = "lastSearchText";

    /**
     * Separates the row hash from the row index in tree node ids; treeNodeClick reads only the
     * part after it as the entry row index.
     */
    public static final String TREE_NODE_SPLITE_FLAG = "#";

    /**
     * Sub-entry sequence field, set to the index of the parameter in its source list.
     */
    public static final String SEQ = "seq";

    /**
     * API deploy type value that selects the XML-description path and makes the entityname column
     * visible.
     */
    public static final String API_TYPE_DEFAULT = "1";

    /**
     * Custom form parameter set on new data; afterBindData locks number and subscriber when it is
     * absent or false.
     */
    public static final String IS_NEW = "isNew";

    /**
     * Operate option variable under which the cached ids of the settings to replace are passed to
     * the re-invoked enable operation.
     */
    public static final String DELETE_ENABLED_DATA_IDS = "deleteEnabledDataIds";

    /**
     * Entity number used to query other settings and to create blank sub-entry rows from its
     * metadata.
     */
    public static final String HPDI_SUBAPISETTING = "hpdi_subapiset";

    /**
     * The header fields targetobj and isconvertobj show the current row's targetobject and
     * isconvertobject; treeNodeClick copies row to header, and the property handlers copy header
     * back to the current row.
     */
    public static final String FIELD_TARGET_OBJ = "targetobj";
    public static final String FIELD_IS_CONVERT_OBJ = "isconvertobj";
    public static final String FIELD_TARGET_OBJECT = "targetobject";
    public static final String FIELD_IS_CONVERT_OBJECT = "isconvertobject";


    /**
     * Wires the subscriber F7 filter, tree clicks, search enter, and the addapi and deleteapi
     * vector clicks that click() dispatches by control key.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        BasedataEdit msgSubscriber = this.getControl(FIELD_MSG_SUBSCRIBER);
        msgSubscriber.addBeforeF7SelectListener(this);

        TreeView apiTreeView = getApiTreeView();
        apiTreeView.addTreeNodeClickListener(this);

        Search search = this.getControl(CONTROL_SEARCH);
        search.addEnterListener(this);

        Vector addApiVector = this.getControl("addapi");
        addApiVector.addClickListener(this);

        Vector deleteApiVector = this.getControl("deleteapi");
        deleteApiVector.addClickListener(this);
    }

    /**
     * 确保树节点点击监听器已注册。
     */
    private void registerListeners() {
        // Called before reloadApiTreeData clicks the first node in code, so that the click
        // actually reaches treeNodeClick.
        TreeView fieldMapTree = getApiTreeView();

        // Reads the tree's listener list by reflection and adds the plugin only when it is not
        // already present, so repeated tree reloads do not register it twice.
        List<TreeNodeClickListener> treeNodeClickListeners = (List<TreeNodeClickListener>) ReflectUtils.getFieldValue("treeNodeClickListeners", fieldMapTree);
        if (treeNodeClickListeners == null || treeNodeClickListeners.isEmpty() || !treeNodeClickListeners.contains(this)) {
            fieldMapTree.addTreeNodeClickListener(this);
        }

    }

    /**
     * Only the "enable" operation gets extra handling here; every other operation passes through
     * unchanged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
        FormOperate source = (FormOperate) event.getSource();
        String operateKey = source.getOperateKey();

        switch (operateKey) {
            case "enable":
               this.beforeEnableOperation(event);
               break;
            default:
        }
    }

    /**
     * 启用前操作
     * @param event 操作事件参数。
     */
    private void beforeEnableOperation(BeforeDoOperationEventArgs event) {
        // First pass shows a replace confirm when needed; the second pass comes from
        // onEnableReplaceCallback and carries the background flag.
        FormOperate op = (FormOperate) event.getSource();
        OperateOption option = op.getOption();
        RefObject<String> refObject = new RefObject<>();
        // The flag is present only on the re-invoked operation, so its presence means the user
        // already confirmed the replacement.
        option.tryGetVariableValue(IS_BACKGROUND_INVOKE_ENABLE_OP, refObject);

        String isBackgroundInvoke = refObject.getValue();
        if (!SWCStringUtils.isEmpty(isBackgroundInvoke)) {
            // Removes the same-named page cache entry and lets the enable run without repeating
            // the check.
            this.getView().getPageCache().remove(IS_BACKGROUND_INVOKE_ENABLE_OP);
            return;
        }
        long mssageId = this.getModel().getDataEntity().getLong(FIELD_MSG_SUBSCRIBER + ".id");
        long id = this.getModel().getDataEntity().getLong("id");
        SWCDataServiceHelper subApiSettingOrm = new SWCDataServiceHelper(HPDI_SUBAPISETTING);
        // Finds other settings (id differs) that are enabled and use the same subscriber. For
        // example, with current id 10 on subscriber 5 and settings 11 and 12 enabled on subscriber
        // 5, both 11 and 12 are returned.
        QFilter messageQFilter = new QFilter(FIELD_MSG_SUBSCRIBER, "=", mssageId);
        QFilter idFilter = new QFilter("id", "!=", id);
        QFilter enableFilter = new QFilter("enable", "=", "1");

        DynamicObject[] deleteDatas = subApiSettingOrm.query("id,name", new QFilter[] {messageQFilter, idFilter, enableFilter});
        // No conflicting settings means the enable proceeds normally.
        if (deleteDatas == null ||  deleteDatas.length <= 0) {
            return;
        }
        // The operation is cancelled here; the real enable happens only after the user answers Yes
        // in onEnableReplaceCallback.
        event.setCancel(true);
        List<String> deleteName = new ArrayList<>(deleteDatas.length);
        List<Long> deleteIds = new ArrayList<>(deleteDatas.length);
        for (int i = 0; i < deleteDatas.length; i++) {
            DynamicObject data = deleteDatas[i];
            deleteIds.add(data.getLong("id"));
            deleteName.add(data.getString("name"));
        }

        SWCPageCache swcPageCache = new SWCPageCache(this.getView());
        // The ids must survive until the confirm callback, which runs as a separate event, so they
        // are kept in the page cache.
        swcPageCache.put(CACHE_DELETE_DATA_IDS, deleteIds);
        // Names are joined so the message reads as a list of quoted names, e.g. “A”、“B”.
        String nameString = deleteName.stream().collect(Collectors.joining("”、“"));

        this.getView().showConfirm(ResManager.loadKDString("已存在“{0}”的可用已订阅API参数配置数据，是否替换？", "SubApiSettingEdit_2", "swc-hpdi-formplugin", nameString),
                ResManager.loadKDString("被替换数据的使用状态将更新为禁用，不可再被使用。", "SubApiSettingEdit_3", "swc-hpdi-formplugin"),
                MessageBoxOptions.OKCancel,
                ConfirmTypes.Default,
                new ConfirmCallBackListener(CONFIRM_CALLBACK_ENABLE_REPLACE, this));
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Marks the page as new so that afterBindData keeps number and subscriber editable.
        formShowParameter.setCustomParam(IS_NEW, true);
        // 初始化对象按钮状态。
        initTargetObjectEnable(null);
    }

    /**
     * 初始化对象按钮状态。
     * @param apiDeploy api部署值。
     */
    void initTargetObjectEnable(DynamicObject apiDeploy) {
        // With no API rows, both object fields are disabled. Otherwise the convert flag is
        // editable and the target object is editable only while the flag is on. A row whose API id
        // is in DEFAULT_API_NUMBER_MAP then locks both fields, because its target object was
        // prefilled.
        int entryRowCount = this.getModel().getEntryRowCount("entryentity");
        if (entryRowCount <= 0) {
            this.getView().setEnable(false, FIELD_TARGET_OBJ, FIELD_IS_CONVERT_OBJ);
            return;
        }

        boolean isConvertObj = this.getModel().getDataEntity().getBoolean(FIELD_IS_CONVERT_OBJ);
        this.getView().setEnable(isConvertObj, FIELD_TARGET_OBJ);
        this.getView().setEnable(true, FIELD_IS_CONVERT_OBJ);

        if (apiDeploy == null) {
            return;
        }

        if (DEFAULT_API_NUMBER_MAP.containsKey(apiDeploy.getLong("id"))) {
            this.getView().setEnable(false, FIELD_IS_CONVERT_OBJ, FIELD_TARGET_OBJ);
        }
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // Preset records switch to view status before binding, so the whole form opens read-only.
        boolean isSystemPreset = this.getModel().getDataEntity().getBoolean("issyspreset");
        if (isSystemPreset) {
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
        }
    }

    @Override
    public void afterCopyData(EventObject evt) {
        // After a copy, the rows are rebuilt from the copied subscriber; updateEntryEntity first
        // clears them and then refills rows and sub-entries.
        super.afterCopyData(evt);
        updateEntryEntity();
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);

        // Rebuilding the tree also clicks its first node, so row 0 becomes current and its
        // sub-entries are shown.
        reloadApiTreeData();

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Boolean isNew = (Boolean) customParams.get(IS_NEW);

        // Existing records cannot change number or subscriber, because the rows and parameters
        // were built from that subscriber.
        if (isNew == null || !isNew) {
            this.getView().setEnable(false, "number", FIELD_MSG_SUBSCRIBER);
        }

        Boolean isCopy = (Boolean) customParams.get("iscopy");
        // A copy re-opens both fields even though IS_NEW was not set.
        if (isCopy != null && isCopy) {
            this.getView().setEnable(true, "number");
            this.getView().setEnable(true, FIELD_MSG_SUBSCRIBER);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {

        IDataEntityProperty property = args.getProperty();
        String name = property.getName();
        // Dispatches on the changed property's name; other properties are ignored.
        switch (name) {
            case FIELD_MSG_SUBSCRIBER:
                onMsgSubscriberPropertyChanged(args);
                break;
            case FIELD_IS_CONVERT_OBJ:
                onIsConvertObjPropertyChanged(args);
                break;
            case FIELD_TARGET_OBJ:
                onTargetObjPropertyChanged(args);
                break;
            case FIELD_MAP_FIELD_KEY:
                this.onMapFieldKeyPropertyChanged(args);
                break;
            case FIELD_MAP_BASE_DATA:
                onMapBaseDataPropertyChanged(args);
            default:
        }

    }

    private void onMapBaseDataPropertyChanged(PropertyChangedArgs args) {
        ChangeData changeData = args.getChangeSet()[0];
        // Only the first change is looked at; a negative row index refreshes the whole output
        // sub-entry view.
        int rowIndex = changeData.getRowIndex();
        if (rowIndex < 0) {
            this.getView().updateView(ENTRY_OUTPUT_SUB_ENTRY_ENTITY);
        }
    }

    /**
     * 映射字段标识变化事件。
     * @param args 属性值变更参数。
     */
    private void onMapFieldKeyPropertyChanged(PropertyChangedArgs args) {
        // Only the first change in the set is validated.
        ChangeData changeData = args.getChangeSet()[0];
        String newValue = (String) changeData.getNewValue();
        boolean find = false;

        // An empty key is treated as invalid too, so clearing the field shows the error and
        // restores the old value.
        if (SWCStringUtils.isEmpty(newValue)) {
            find = true;
        } else {
            // The pattern finds any character outside ASCII letters, digits and underscore, or a
            // leading digit: "1abc" and "a b" match and are rejected, while "a_b1" does not match
            // and is kept.
            Matcher matcher = FIELD_KEY_PATTERN.matcher(newValue);
            find = matcher.find();
        }

        if (find) {
            this.resetMapFieldKeyValue(changeData);
        }
    }

    /**
     * Shows the error, then restores the field. A valid old value is put back; an invalid old
     * value is replaced by null; an empty old value is written back unchanged. For example, old
     * "emp_name" and new "1emp" give "emp_name" again.
     */
    private void resetMapFieldKeyValue(ChangeData changeData) {
        Object newValue = changeData.getNewValue();
        int parentRowIndex = changeData.getParentRowIndex();
        int rowIndex = changeData.getRowIndex();
        // 对应字段标识“{0}”填写不符合规范，请重新填写由字母、数字、下划线组成且不能以数字开头的值。
        this.getView().showErrorNotification(ResManager.loadKDString("对应字段标识“{0}”填写不符合规范，请重新填写由字母、数字、下划线组成且不能以数字开头的值。", "SubApiSettingEdit_4", "swc-hpdi-formplugin", newValue));
        IDataModel model = this.getModel();

        String oldValue = (String) changeData.getOldValue();
        if (!SWCStringUtils.isEmpty(oldValue)) {
            Matcher oldMatcher = FIELD_KEY_PATTERN.matcher(oldValue);

            // beginInit and endInit wrap the restoring setValue so that it is applied as
            // initialization rather than as a new user edit.
            model.beginInit();
            if (oldMatcher.find()) {
                model.setValue(FIELD_MAP_FIELD_KEY, null, rowIndex, parentRowIndex);
                model.endInit();
                return;
            }
        }

        model.setValue(FIELD_MAP_FIELD_KEY, oldValue, rowIndex, parentRowIndex);
        model.endInit();
    }

    /**
     * 更改对象实体编码属性值。
     * @param args 属性值变更。
     */
    private void onTargetObjPropertyChanged(PropertyChangedArgs args) {
        // With no API rows there is no row to hold the object, so the change stays on the header
        // only.
        int entryRowCount = this.getModel().getEntryRowCount("entryentity");
        if (entryRowCount <= 0) {
            return;
        }
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        ChangeData[] changeSet = args.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        // Writes to the current row, which treeNodeClick keeps in step with the selected tree
        // node.
        this.getModel().setValue(FIELD_TARGET_OBJECT, newValue, entryCurrentRowIndex);
    }

    /**
     * 是否启用对象 属性值发生变更。
     * 同步到当前分录行，并切换映射基础资料的可见性和对象字段的可用性。
     * @param args 属性值发生变更参数。
     */
    private void onIsConvertObjPropertyChanged(PropertyChangedArgs args) {
        // Same no-row guard as for the target object.
        int entryRowCount = this.getModel().getEntryRowCount("entryentity");
        if (entryRowCount <= 0) {
            return;
        }
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        ChangeData[] changeSet = args.getChangeSet();
        Boolean newValue = (Boolean) changeSet[0].getNewValue();
        this.getModel().setValue(FIELD_IS_CONVERT_OBJECT, newValue, entryCurrentRowIndex);

        // Converting to an object hides the mapbasedata column, and the target object is editable
        // only while converting.
        this.getView().setVisible(!newValue, FIELD_MAP_BASE_DATA);

        this.getView().setEnable(newValue, FIELD_TARGET_OBJ);
        // 清空对象字段值。
        if (!newValue) {
            // Clearing the header target fires onTargetObjPropertyChanged, which also clears the
            // current row's target object.
            this.getModel().setValue(FIELD_TARGET_OBJ, null);
        }
    }

    /**
     * 重新加载API树形数据。
     */
    private void reloadApiTreeData() {
        // Clears the old nodes and the node cache first, so an empty entry leaves an empty tree
        // and search finds nothing.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");

        // 清除树节点数据。
        this.clearApiTreeData();
        if (entryEntity == null || entryEntity.isEmpty()) {
            return;
        }

        TreeView treeView = this.getControl(CONTROL_TREE_VIEW);
        treeView.deleteAllNodes();

        List<TreeNode> nodes = new ArrayList<>(entryEntity.size());
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject data = entryEntity.get(i);
            String apiDeployName = data.getString("apideploy.name");
            TreeNode leafNode = new TreeNode();
            // The id is the row hash, the separator and the row index, e.g. "-1234#2"; a negative
            // hash still splits correctly because only the part after "#" is read.
            leafNode.setId(data.hashCode() + TREE_NODE_SPLITE_FLAG + i);
            leafNode.setText(apiDeployName);
            leafNode.setLeaf(true);
            nodes.add(leafNode);
        }

        if (CollectionUtils.isEmpty(nodes)) {
            return;
        }
        TreeView apiTree = getApiTreeView();
        apiTree.addNodes(nodes);

        // search() reads the nodes from this cache, not from the control, so the cache must be
        // saved on every rebuild.
        saveTreeNodesCache(nodes);

        // 确保树节点点击监听器已注册。
        this.registerListeners();

        // Clicks the first node in code so that the current row, header fields and sub-entry views
        // follow row 0, then highlights it.
        TreeNode firstTreeNode = nodes.get(0);
        apiTree.treeNodeClick(null, firstTreeNode.getId());
        apiTree.focusNode(firstTreeNode);
    }

    /**
     * api 树节点点击事件。
     * @param event 点击事件
     */
    @Override
    public void treeNodeClick(TreeNodeEvent event) {
        // 清除上一次搜索到的内容。
        clearSearchCache();

        String nodeId = (String) event.getNodeId();
        String[] split = nodeId.split(TREE_NODE_SPLITE_FLAG);
        // Ids without the separator carry no row index and are ignored.
        if (split.length < 2) {
            return;
        }
        String rowIndex = split[1];
        IDataModel model = this.getModel();
        // The current row must be set before the next setValue calls, because the property
        // handlers they fire write the values back into the current row.
        model.setEntryCurrentRowIndex("entryentity", Integer.parseInt(rowIndex));

        DynamicObject entryRowEntity = model.getEntryRowEntity("entryentity", Integer.parseInt(rowIndex));
        // Copies the row's convert flag and target object into the header fields that the user
        // edits.
        model.setValue(FIELD_IS_CONVERT_OBJ, entryRowEntity.getBoolean(FIELD_IS_CONVERT_OBJECT));
        model.setValue(FIELD_TARGET_OBJ, entryRowEntity.getDynamicObject(FIELD_TARGET_OBJECT));
        DynamicObject apiDeploy = entryRowEntity.getDynamicObject(FIELD_API_DEPLOY);

        // 只是切换树节点，不标记数据已修改。
        model.setDataChanged(false);

        // Adjusts column visibility for the chosen API type and convert flag.
        this.updatePageLayout(apiDeploy);

        this.getView().updateView(ENTRY_INPUT_SUB_ENTRY_ENTITY);
        // Each sub-entry view is refreshed for the new current row, and its first row is selected.
        model.setEntryCurrentRowIndex("inputsubentryentity", 0);
        this.getView().updateView(ENTRY_OUTPUT_SUB_ENTRY_ENTITY);
        model.setEntryCurrentRowIndex("outputsubentryentity", 0);

        // 初始化对象按钮状态。
        this.initTargetObjectEnable(apiDeploy);
    }

    /**
     * 更新布局属性。
     * @param apiDeploy api部署
     */
    private void updatePageLayout(DynamicObject apiDeploy) {
        // The entityname column applies only to type "1" APIs, and mapbasedata is visible only
        // when not converting to an object.
        String type = apiDeploy.getString("type");
        this.getView().setVisible(API_TYPE_DEFAULT.equals(type), FIELD_ENTITY_NAME);

        boolean isConvertObj = this.getModel().getDataEntity().getBoolean(FIELD_IS_CONVERT_OBJ);
        this.getView().setVisible(!isConvertObj, FIELD_MAP_BASE_DATA);
    }

    /**
     * 清除API树数据。
     */
    private void clearApiTreeData() {
        // Removing the cache keeps search from landing on nodes that no longer exist.
        TreeView apiTree = getApiTreeView();
        apiTree.deleteAllNodes();
        SWCPageCache swcPageCache = new SWCPageCache(this.getView());
        swcPageCache.remove(CACHE_API_TREE_NODE_DATA);
    }

    /**
     * 获取api树形控件。
     * @return treeViw控件
     */
    private TreeView getApiTreeView() {
        return this.getControl(CONTROL_TREE_VIEW);
    }

    /**
     * 已订阅事件页面改修属性值。
     * @param args 变更的属性值
     */
    private void onMsgSubscriberPropertyChanged(PropertyChangedArgs args) {

        // The first choice of a subscriber (no old value) fills the rows directly without asking.
        ChangeData changeSet = args.getChangeSet()[0];
        DynamicObject newValue = (DynamicObject) changeSet.getNewValue();
        DynamicObject oldValue = (DynamicObject) changeSet.getOldValue();

        if (oldValue == null) {
            this.updateMsgPublisher();
            updateEntryEntity();
            return;
        }

        SWCPageCache swcPageCache = new SWCPageCache(this.getView());

        // This flag is set by a Cancel in the confirm callback; rolling the value back fires this
        // handler again, and the flag makes it skip the dialog once and then remove itself.
        Boolean isShowConfirm = (Boolean) swcPageCache.get(CACHE_MSG_SUBSCRIBER_IS_SHOW_CONFIRM, Boolean.class);
        if (isShowConfirm != null) {
            swcPageCache.remove(CACHE_MSG_SUBSCRIBER_IS_SHOW_CONFIRM);
            return;
        }

        // Both values are cached because the answer arrives in a later callback; there they come
        // back as maps, which is why onMsgSubscriberConfirmCallback casts them to LinkedHashMap.
        Map<String, DynamicObject> changeMap = new HashMap<>(2);
        changeMap.put("newValue", newValue);
        changeMap.put("oldValue", oldValue);
        swcPageCache.put(CACHE_MSG_SUBSCRIBER_CHANGE_SET_DATA, changeMap);

        // 修改已订阅业务事件将会刷新API参数配置的数据，是否继续？
        this.getView().showConfirm(ResManager.loadKDString("修改已订阅业务事件将会刷新API参数配置的数据，是否继续？", "SubApiSettingEdit_1", "swc-hpdi-formplugin"),
                MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(CONFIRM_CALLBACK_MSG_SUBSCRIBER, this));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);

        // Routes each answer to its handler by the callback id given when the dialog was opened.
        String callBackId = event.getCallBackId();
        switch (callBackId) {
            case CONFIRM_CALLBACK_MSG_SUBSCRIBER:
                onMsgSubscriberConfirmCallback(event);
                break;
            case CONFIRM_CALLBACK_ENABLE_REPLACE:
                onEnableReplaceCallback(event);
                break;
            case CONFIRM_CALLBACK_DELETE_API:
                onDeleteApiCallback(event);
                break;
            default:
        }
    }

    /**
     * 删除API 提示框回调函数
     * @param event 消息event
     */
    private void onDeleteApiCallback(MessageBoxClosedEvent event) {
        MessageBoxResult result = event.getResult();

        // Only a Yes result deletes the current API row.
        if (result.equals(MessageBoxResult.Yes)) {
            deleteApi();
        }
    }

    /**
     * 确认是否启用并替换回调事件。
     * @param event
     */
    private void onEnableReplaceCallback(MessageBoxClosedEvent event) {
        // Any result other than Yes leaves the enable cancelled.
        MessageBoxResult result = event.getResult();
        if (MessageBoxResult.Yes.equals(result)) {
            // 执行数据启用操作。
            IPageCache pageCache = this.getView().getPageCache();
            // The ids are read back as the cached string and removed, so a later enable starts
            // clean.
            String deleteDataIds = pageCache.get(CACHE_DELETE_DATA_IDS);
            pageCache.remove(CACHE_DELETE_DATA_IDS);

            OperateOption operateOption = OperateOption.create();
            // The flag makes beforeEnableOperation skip its check on this second run, so no second
            // dialog appears.
            operateOption.setVariableValue(IS_BACKGROUND_INVOKE_ENABLE_OP, "TRUE");
            if (SWCStringUtils.isNotEmpty(deleteDataIds)) {
                operateOption.setVariableValue(DELETE_ENABLED_DATA_IDS, deleteDataIds);
            }
            // Runs the enable again with the option, from this plugin's view.
            this.getView().invokeOperation("enable", operateOption);
        }
    }

    /**
     * 已订阅业务事件确认事件消息。
     * @param event 事件
     */
    private void onMsgSubscriberConfirmCallback(MessageBoxClosedEvent event) {
        SWCPageCache swcPageCache = new SWCPageCache(this.getView());
        // Holds the old and new subscriber saved before the dialog opened.
        Map changeData = (Map) swcPageCache.get(CACHE_MSG_SUBSCRIBER_CHANGE_SET_DATA, Map.class);

        LinkedHashMap<String, Object> newValue = (LinkedHashMap<String, Object>) changeData.get("newValue");
        LinkedHashMap<String, Object> oldValue = (LinkedHashMap<String, Object>) changeData.get("oldValue");

        MessageBoxResult result = event.getResult();
        if (MessageBoxResult.Cancel.equals(result)) {
            // The flag is set before rolling back, so the change event fired by the rollback does
            // not open the dialog again.
            swcPageCache.put(CACHE_MSG_SUBSCRIBER_IS_SHOW_CONFIRM, Boolean.FALSE);
            // Restores the old subscriber by its id.
            this.getModel().setValue(FIELD_MSG_SUBSCRIBER, oldValue.get("id"));
        }

        if (MessageBoxResult.Yes.equals(result)) {
            // 更新发布者，刷新API参数配置的数据。
            this.getModel().getDataEntity().getDynamicObject(FIELD_MSG_SUBSCRIBER);
            // The new subscriber is already in the model, so the publisher and all rows are
            // rebuilt from it.
            this.updateMsgPublisher();

            this.updateEntryEntity();
        }
        // Removed for every answer, so each change caches its own pair.
        swcPageCache.remove(CACHE_MSG_SUBSCRIBER_CHANGE_SET_DATA);
    }

    /**
     * 更新订阅事件 -》 事件发布者。
     */
    private void updateMsgPublisher() {
        // No subscriber leaves the publisher unchanged.
        DynamicObject msgSubscriber = this.getModel().getDataEntity().getDynamicObject(FIELD_MSG_SUBSCRIBER);
        if (msgSubscriber == null) {
            return;
        }
        long msgPublisherId = msgSubscriber.getLong("msgpublisher.id");
        this.getModel().setValue(FIELD_MSG_PUBLISHER, msgPublisherId);
        // The publisher is derived from the subscriber, so setting it alone does not mark the page
        // as changed.
        this.getModel().setDataChanged(false);
    }

    /**
     * 更新API参数配置体
     * 1. 获取目标订阅事件对象。 -》 编码。
     * 2。 订阅业务事件 -》 API 映射关系表取值。
     */
    private void updateEntryEntity() {
        // A cleared subscriber removes all API rows, their parameters and the tree.
        DynamicObject msgSubscriber = this.getModel().getDataEntity().getDynamicObject(FIELD_MSG_SUBSCRIBER);
        if (msgSubscriber == null) {
            clearEntryEntity();
            return;
        }
        String msgSubscriberNumber = msgSubscriber.getString("number");
        this.updateEntryEntity(msgSubscriberNumber);
    }


    /**
     * 更新API参数配置体。
     *
     * @param msgSubscriberNumber 事件订阅编码
     */
    private void updateEntryEntity(String msgSubscriberNumber) {
        // Each returned map carries the API deploy id as a string under "id".
        List<Map<String, Object>> msgSubApiDatas = SubApiSettingHelper.getInstance().getAPIInfoByMsgSubNo(msgSubscriberNumber);

        if (msgSubApiDatas == null || msgSubApiDatas.isEmpty()) {
            clearEntryEntity();
            return;
        }


        // Rows are cleared and rebuilt between beginInit and endInit, and the views are refreshed
        // afterwards.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        // 清除所有行。
        clearEntryEntity();
        TableValueSetter tableValueSetter = new TableValueSetter();

        tableValueSetter.addField(FIELD_API_DEPLOY);
        tableValueSetter.addField(FIELD_IS_CONVERT_OBJECT);
        tableValueSetter.addField(FIELD_TARGET_OBJECT);

        Set<Long> apiIdSet = getApiIdSet();

        for (Map<String, Object> msgSubApiData : msgSubApiDatas) {
            // Ids already present in the rows are skipped, so an API is never added twice.
            Long id = Long.valueOf((String) msgSubApiData.get("id"));
            if (apiIdSet.contains(id)) {
                continue;
            }

            String targetObject = DEFAULT_API_NUMBER_MAP.get(id);
            // An id found in DEFAULT_API_NUMBER_MAP gives the row (id, true, mapped value); any
            // other id gives (id, false, null), since isNotEmpty(null) is false.
            tableValueSetter.addRow(new Object[]{id, SWCStringUtils.isNotEmpty(targetObject), targetObject});
        }

        // Creates all collected rows in one call, in the order the helper returned them.
        model.batchCreateNewEntryRow("entryentity", tableValueSetter);
        model.endInit();
        this.getView().updateView("entryentity");

        // 更新API树形数据描述。
        reloadApiTreeData();
        // The parameter sub-entries are filled after the rows exist, because each fill reads its
        // row by index.
        updateSubEntryEntity();
    }

    /**
     * 更新各API方案的子分录。
     */
    private void updateSubEntryEntity() {
        // Visits every row; rows without an API deploy are skipped, and the type chooses the XML
        // path ("1") or the custom path.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (entryEntity == null || entryEntity.isEmpty()) {
            return;
        }

        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject rowData = entryEntity.get(i);
            DynamicObject apiDeploy = rowData.getDynamicObject(FIELD_API_DEPLOY);
            if (apiDeploy != null) {
                String apiType = apiDeploy.getString(FIELD_TYPE);
                if (API_TYPE_DEFAULT.equals(apiType)) {
                    this.updateDefaultApiDataSubEntryEntity(i, apiDeploy);
                } else {
                    updateCustomApiDataSubEntryEntity(i, apiDeploy);
                }
            }
        }
    }

    /**
     * 更新默认API方案的子分录。
     * @param rowIndex       行索引。
     * @param apiDeploy incoming  API deploy
     */
    private void updateDefaultApiDataSubEntryEntity(int rowIndex, DynamicObject apiDeploy) {
        long apiId = apiDeploy.getLong("id");
        // Fetches the API's XML description by id through the HR microservice call; an empty
        // result leaves the row without parameters.
        String xmlData = (String) SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSMsgService", "getXMLDescById", new Object[]{apiId});

        if (SWCStringUtils.isEmpty(xmlData)) {
            return;
        }

        ApiXmlData apiData = SubApiSettingHelper.getInstance().parse(xmlData);
        List<ApiXmlParam> outputParams = apiData.getOutputParams();
        // With no output parameters, the input parameters are not filled either.
        if (CollectionUtils.isEmpty(outputParams)) {
            return;
        }
        // 输出参数。
        this.updateDefaultOutputSubEntryEntity(outputParams, rowIndex);

        // 输入参数。
        this.updateDefaultInputSubEntryEntity(apiDeploy, rowIndex);
    }

    /**
     * 更新默认API方案输入参数。
     *
     * @param apiDeploy api deploy data.
     * @param rowIndex  行索引，api 托管方案。
     */
    private void updateDefaultInputSubEntryEntity(DynamicObject apiDeploy, int rowIndex) {
        // Reads the deploy record's field entries; only fields flagged both isparam1 and
        // enablefield1 become input parameters.
        DynamicObjectCollection apiFieldEntryEntity = apiDeploy.getDynamicObjectCollection("entryfield1");

        DynamicObject dataObject = this.getModel().getDataEntity();
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        DynamicObjectCollection inputSubEntryEntity = entryRowEntity.getDynamicObjectCollection(ENTRY_INPUT_SUB_ENTRY_ENTITY);

        // 重复数据过滤。
        Set<String> inputParamKeySet = getInputParamKeySet(inputSubEntryEntity);

        SWCDataServiceHelper subApiSettingOrm = new SWCDataServiceHelper(HPDI_SUBAPISETTING);
        for (int i = 0; i < apiFieldEntryEntity.size(); i++) {
            DynamicObject dynamicObject = apiFieldEntryEntity.get(i);
            if (dynamicObject.getBoolean("isparam1") && dynamicObject.getBoolean("enablefield1")) {
                String fieldKey = dynamicObject.getString("apifieldkey1");
                if (inputParamKeySet.contains(fieldKey)) {
                    continue;
                }
                // A blank row is created from the entity metadata and then appended directly to
                // the row's sub-entry collection.
                DynamicObject outPutRowData = subApiSettingOrm.generateEmptyEntryDynamicObject(dataObject, ENTRY_INPUT_SUB_ENTRY_ENTITY);
                outPutRowData.set(FIELD_FIELD_KEY, dynamicObject.getString("apifieldkey1"));
                outPutRowData.set(FIELD_FIELD_TYPE, dynamicObject.getString("apifieldtype1"));
                outPutRowData.set(FIELD_FIELD_NAME, dynamicObject.getString("apifieldname1"));
                // seq keeps the index in the source list, so skipped fields leave gaps: params at
                // source 0 and 3 get seq 0 and 3.
                outPutRowData.set(SEQ, i);
                inputSubEntryEntity.add(outPutRowData);
            }
        }

        this.getView().updateView(ENTRY_INPUT_SUB_ENTRY_ENTITY);
    }

    /**
     * 更新默认 API方案输出参数。
     *
     * @param outputParams API 方案 基本信息。 输出字段信息。
     * @param rowIndex API 托管方案索引。
     */
    private void updateDefaultOutputSubEntryEntity(List<ApiXmlParam> outputParams, int rowIndex) {
        DynamicObject dataObject = this.getModel().getDataEntity();
        SWCDataServiceHelper subApiSettingOrm = new SWCDataServiceHelper(HPDI_SUBAPISETTING);

        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        DynamicObjectCollection outPutSubEntryEntity = entryRowEntity.getDynamicObjectCollection(ENTRY_OUTPUT_SUB_ENTRY_ENTITY);

        // 重复数据过滤。
        Set<String> outputParamKeySet = getOutputParamKeySet(outPutSubEntryEntity);

        for (int i = 0; i < outputParams.size(); i++) {
            ApiXmlParam apiXmlParam = outputParams.get(i);
            // The key joins the related entity and the field key, e.g. entity "a" and key "b" give
            // "a.b"; this joined form is also the duplicate key.
            String fieldKey = apiXmlParam.getQueryFieldRelEntity() + "." + apiXmlParam.getKey();
            if (outputParamKeySet.contains(fieldKey)) {
                continue;
            }
            DynamicObject outPutRowData = subApiSettingOrm.generateEmptyEntryDynamicObject(dataObject, ENTRY_OUTPUT_SUB_ENTRY_ENTITY);
            outPutRowData.set(FIELD_ENTITY_NAME, apiXmlParam.getQueryFieldRelEntity());
            outPutRowData.set(FIELD_API_FIELD_KEY, fieldKey);
            outPutRowData.set(FIELD_API_FIELD_NAME, apiXmlParam.getName());
            outPutRowData.set(FIELD_API_FIELD_TYPE, apiXmlParam.getType());
            // The mapped key is the same text with dots replaced by underscores, e.g. "a.b" gives
            // "a_b".
            outPutRowData.set(FIELD_MAP_FIELD_KEY, getMapFiledKey(apiXmlParam.getQueryFieldRelEntity() + "." + apiXmlParam.getKey()));
            outPutRowData.set(SEQ, i);

            outPutSubEntryEntity.add(outPutRowData);
        }
        this.getView().updateView(ENTRY_OUTPUT_SUB_ENTRY_ENTITY);
    }

    /**
     * 获取默认API方案输出参数映射字段标识。
     * @param originalFieldKey 原始字段标识
     * @return 映射字段标识 。
     */
    private String getMapFiledKey(String originalFieldKey) {
        // An empty source gives "". Otherwise each dot becomes an underscore ("a.b.c" gives
        // "a_b_c"), so the generated value passes FIELD_KEY_PATTERN.
        if (SWCStringUtils.isEmpty(originalFieldKey)) {
            return "";
        }
        return originalFieldKey.replaceAll("\\.", "_");
    }

    /**
     * 更新自定义API方案的输入、输出参数。
     *
     * @param rowIndex        索引。
     * @param apiDeploy incoming  API deploy
     */
    private void updateCustomApiDataSubEntryEntity(int rowIndex, DynamicObject apiDeploy) {

        // 输入参数
        DynamicObjectCollection inputEntryEntity = apiDeploy.getDynamicObjectCollection(ENTRY_INPUT_ENTRY_ENTITY);
        // Custom APIs take their parameters from their own input and output entries rather than an
        // XML description.
        updateCustomInputSubEntryEntity(inputEntryEntity, rowIndex);

        // 输出参数
        DynamicObjectCollection outputEntryEntity = apiDeploy.getDynamicObjectCollection(ENTRY_OUTPUT_ENTRY_ENTITY);
        updateCustomOutputSubEntryEntity(outputEntryEntity, rowIndex);
    }

    /**
     * Duplicates are detected on apifieldkey; custom output rows get no entityname.
     */
    private void updateCustomOutputSubEntryEntity(DynamicObjectCollection outputEntryEntity, int rowIndex) {
        DynamicObject dataObject = this.getModel().getDataEntity();
        SWCDataServiceHelper subApiSettingOrm = new SWCDataServiceHelper(HPDI_SUBAPISETTING);

        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        DynamicObjectCollection outPutSubEntryEntity = entryRowEntity.getDynamicObjectCollection(ENTRY_OUTPUT_SUB_ENTRY_ENTITY);

        // 重复数据过滤。
        Set<String> outputParamKeySet = getOutputParamKeySet(outPutSubEntryEntity);

        for (int i = 0; i < outputEntryEntity.size(); i++) {
            DynamicObject dynamicObject = outputEntryEntity.get(i);
            String fieldKey = dynamicObject.getString(FIELD_OUTPUT_FIELD_KEY);
            if (outputParamKeySet.contains(fieldKey)) {
                continue;
            }

            DynamicObject outPutRowData = subApiSettingOrm.generateEmptyEntryDynamicObject(dataObject, ENTRY_OUTPUT_SUB_ENTRY_ENTITY);
            outPutRowData.set(FIELD_API_FIELD_KEY, fieldKey);
            outPutRowData.set(FIELD_API_FIELD_NAME, dynamicObject.getString(FIELD_OUTPUT_FIELD_NAME));
            outPutRowData.set(FIELD_API_FIELD_TYPE, dynamicObject.getString(FIELD_OUTPUT_FIELD_TYPE));
            // The mapped key is the output key without a trailing "_id", e.g. "dept_id" gives
            // "dept".
            outPutRowData.set(FIELD_MAP_FIELD_KEY, trimId(dynamicObject.getString(FIELD_OUTPUT_FIELD_KEY)));
            outPutRowData.set(SEQ, i);
            outPutSubEntryEntity.add(outPutRowData);
        }
        this.getView().updateView(ENTRY_OUTPUT_SUB_ENTRY_ENTITY);
    }

    /**
     * 自定义API方案参数去除末尾id 。
     * @param source source string values.
     * @return 自定义API方案参数映射字段标识。
     */
    private String trimId(String source) {
        // Only the exact suffix "_id" is removed: "dept_id" gives "dept", "_id" gives "", and "id"
        // stays "id"; null or empty input is returned as is.
        if (!SWCStringUtils.isEmpty(source) && source.endsWith("_id")) {
            return source.substring(0, source.length() - 3);
        }
        return source;
    }

    /**
     * Same fill as the default input path, but with every row of the deploy's input entry and no
     * flag filter.
     */
    private void updateCustomInputSubEntryEntity(DynamicObjectCollection inputEntryEntity, int rowIndex) {
        DynamicObject dataObject = this.getModel().getDataEntity();
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        DynamicObjectCollection inputSubEntryEntity = entryRowEntity.getDynamicObjectCollection(ENTRY_INPUT_SUB_ENTRY_ENTITY);

        SWCDataServiceHelper subApiSettingOrm = new SWCDataServiceHelper(HPDI_SUBAPISETTING);
        // 重复数据过滤。
        Set<String> inputParamKeySet = getInputParamKeySet(inputSubEntryEntity);

        for (int i = 0; i < inputEntryEntity.size(); i++) {
            DynamicObject dynamicObject = inputEntryEntity.get(i);
            String fieldKey = dynamicObject.getString(FIELD_INPUT_FIELD_KEY);
            if (inputParamKeySet.contains(fieldKey)) {
                continue;
            }
            DynamicObject outPutRowData = subApiSettingOrm.generateEmptyEntryDynamicObject(dataObject, ENTRY_INPUT_SUB_ENTRY_ENTITY);
            outPutRowData.set(FIELD_FIELD_KEY, fieldKey);
            outPutRowData.set(FIELD_FIELD_TYPE, dynamicObject.getString(FIELD_INPUT_FIELD_TYPE));
            outPutRowData.set(FIELD_FIELD_NAME, dynamicObject.getString(FIELD_INPUT_FIELD_NAME));
            outPutRowData.set(SEQ, i);

            inputSubEntryEntity.add(outPutRowData);
        }
        this.getView().updateView(ENTRY_INPUT_SUB_ENTRY_ENTITY);
    }

    /**
     * 获取输入字段标识集合。
     *
     * @param inputEntryEntity 输入参数集合。
     * @return 去重标识。
     */
    private Set<String> getInputParamKeySet(DynamicObjectCollection inputEntryEntity) {
        // Input sub rows are identified by fieldkey.
        return getParamKeySet(inputEntryEntity, FIELD_FIELD_KEY);
    }

    /**
     * 获取输出参数字段标识。
     *
     * @param outputEntryEntity 输出参数集合。
     * @return 去重字段表式。
     */
    private Set<String> getOutputParamKeySet(DynamicObjectCollection outputEntryEntity) {
        // Output sub rows are identified by apifieldkey.
        return getParamKeySet(outputEntryEntity, FIELD_API_FIELD_KEY);
    }

    /**
     * 获取分录中字段标识集合。
     *
     * @param inputEntryEntity 分录数据集合。
     * @param fieldKeyName     字段对应 标识。
     * @return 去重标识。
     */
    private Set<String> getParamKeySet(DynamicObjectCollection inputEntryEntity, String fieldKeyName) {
        // An empty or missing collection gives an immutable empty set; callers only call contains
        // on it.
        if (CollectionUtils.isEmpty(inputEntryEntity)) {
            return Collections.emptySet();
        }
        Set<String> result = new HashSet<>(16);
        for (DynamicObject dynamicObject : inputEntryEntity) {
            // Rows with no key add null, which still works with a HashSet lookup.
            result.add(dynamicObject.getString(fieldKeyName));
        }
        return result;
    }

    /**
     * 清除 API参数配置数据集合。
     */
    private void clearEntryEntity() {
        // Deletes the API rows with their parameter sub-rows, then refreshes the three entry views and the tree.
        this.getModel().deleteEntryData("entryentity");
        // Refreshes the API rows and both parameter sub-entry views.
        this.getView().updateView("entryentity");
        this.getView().updateView(ENTRY_INPUT_SUB_ENTRY_ENTITY);
        this.getView().updateView(ENTRY_OUTPUT_SUB_ENTRY_ENTITY);

        // Rebuilding on empty data clears the tree and its node cache.
        reloadApiTreeData();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Only the subscriber field gets extra filters.
        String name = event.getProperty().getName();

        switch (name) {
            case FIELD_MSG_SUBSCRIBER:
                onMsgSubscriberF7Selected(event);
                break;
            default:
        }
    }

    /**
     * 已订阅的业务事件F7选择事件。
     * @param event 事件
     */
    private void onMsgSubscriberF7Selected(BeforeF7SelectEvent event) {
        // 订阅档案
        event.addCustomQFilter(new QFilter("subscribebd.id", "=", 107010L));
        // Only subscriptions with substatus "1" for the fixed subscribed base data id can be
        // picked.
        event.addCustomQFilter(new QFilter("substatus", "=", "1"));
    }

    /**
     * 搜索标签值
     *
     * @param searchEnterEvent 搜索列表。
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String searchText = searchEnterEvent.getText();
        // Blank text resets the search cycle and shows the no-result tip.
        if (SWCStringUtils.isEmpty(searchText)) {
            this.clearSearchCache();
            // 没有更多搜索结果。
            this.getView().showTipNotification(ResManager.loadKDString("没有更多搜索结果。", "SubApiSettingEdit_0", "swc-hpdi-formplugin"));
            return;
        }

        // 获取所有的节点数据。
        List<TreeNode> treeNodes = getTreeNodes();
        Map<String, Object> searchCacheData = getSearchCacheData();
        // Repeating the same text continues after the last hit; new text restarts from -1. With
        // nodes "A1", "B", "A2" and text "A", the hits are 0, then 2, then none; the cache is then
        // cleared, so the next search finds 0 again.
        Integer lastSearchIndex = (Integer) searchCacheData.get(LAST_SEARCH_INDEX);
        String lastSearchText = (String) searchCacheData.get(LAST_SEARCH_TEXT);
        // 比对查找文本是一致的。
        if (!SWCStringUtils.equals(searchText, lastSearchText)) {
            lastSearchIndex = -1;
        }

        // The cast to int unboxes the cached index; getSearchCacheData always supplies one, -1 by
        // default.
        Integer searchResultIndex = matchNodeText(searchText, treeNodes, lastSearchIndex);
        if (searchResultIndex == null) {
            this.clearSearchCache();
            // 没有更多搜索结果。
            this.getView().showTipNotification(ResManager.loadKDString("没有更多搜索结果。", "SubApiSettingEdit_0", "swc-hpdi-formplugin"));
            return;

        }

        TreeView apiTreeView = this.getApiTreeView();
        TreeNode searchResult = treeNodes.get(searchResultIndex);
        // The programmatic click runs treeNodeClick, which clears the search cache, so the cache
        // must be saved after the click and not before.
        apiTreeView.treeNodeClick(null, searchResult.getId());
        apiTreeView.focusNode(searchResult);

        saveSearchCache(searchText, searchResultIndex);
    }

    /**
     * 保存搜索缓存。
     *
     * @param searchText        文本
     * @param searchResultIndex 搜索结果
     */
    private void saveSearchCache(String searchText, Integer searchResultIndex) {
        // Stores the hit index with its text so that the next search with the same text can
        // continue from it.
        Map<String, Object> cacheMap = new HashMap<>(2);
        cacheMap.put(LAST_SEARCH_INDEX, searchResultIndex);
        cacheMap.put(LAST_SEARCH_TEXT, searchText);
        new SWCPageCache(this.getView()).put(CACHE_TREE_SEARCH_DATA, cacheMap);
    }

    /**
     * 获取搜索结果。
     *
     * @return 结果。
     */
    private Map<String, Object> getSearchCacheData() {
        // With no cache, the map holds index -1 and no text, so the text comparison fails and the
        // search starts from the first node.
        SWCPageCache swcPageCache = new SWCPageCache(this.getView());
        Map<String, Object> searchCacheMap = (Map<String, Object>) swcPageCache.get(CACHE_TREE_SEARCH_DATA, Map.class);
        if (searchCacheMap == null || searchCacheMap.isEmpty()) {
            searchCacheMap = new HashMap<>(2);
            searchCacheMap.put(LAST_SEARCH_INDEX, -1);
        }
        return searchCacheMap;
    }


    private void clearSearchCache() {
        // Called on every tree click, so picking a node by hand resets the search cycle.
        this.getView().getPageCache().remove(CACHE_TREE_SEARCH_DATA);
    }

    /**
     * 匹配节点文本。
     *
     * @param searchText        搜索文本。
     * @param treeNodes         树节点文本
     * @param lastSearchIndex   最后一次搜索结果
     * @return 返回搜到的节点下标。
     */
    private Integer matchNodeText(String searchText, List<TreeNode> treeNodes, int lastSearchIndex) {
        // Returns null when there are no nodes or the last hit was the final node, e.g. size 3
        // with last index 2.
        if (CollectionUtils.isEmpty(treeNodes) || treeNodes.size() - 1 <= lastSearchIndex) {
            return null;
        }

        for (int i = lastSearchIndex + 1; i < treeNodes.size(); i++) {
            TreeNode treeNode = treeNodes.get(i);
            String text = treeNode.getText();
            if (SWCStringUtils.isEmpty(text)) {
                continue;
            }

            // A case-sensitive substring match; nodes without text are skipped.
            if (text.contains(searchText)) {
                return i;
            }
        }
        return null;
    }

    /**
     * 获取节点数据。
     *
     * @return 节点数据。
     */
    private List<TreeNode> getTreeNodes() {
        IPageCache pageCache = this.getView().getPageCache();
        // A missing cache gives an empty list, so search reports no more results.
        String treeNodeJson = pageCache.get(CACHE_API_TREE_NODE_DATA);
        if (SWCStringUtils.isEmpty(treeNodeJson)) {
            return new ArrayList<>(0);
        }

        try {
            return SWCJSONUtils.cast(treeNodeJson, List.class, TreeNode.class);
        } catch (IOException e) {
            // A parse failure is only logged and yields an empty list.
            LOGGER.info("getTreeNodes error", e);
            return new ArrayList<>(0);
        }
    }

    /**
     * 保存树节点缓存。
     *
     * @param treeNodes 树形节点。
     */
    private void saveTreeNodesCache(List<TreeNode> treeNodes) {
        try {
            // Nodes are kept as JSON text; if serializing fails, the error is only logged and
            // search then finds nothing.
            String json = SWCJSONUtils.toString(treeNodes);
            this.getView().getPageCache().put(CACHE_API_TREE_NODE_DATA, json);
        } catch (IOException e) {
            LOGGER.info("saveTreeNodesCache error.", e);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Handles the close of the API list opened by showApiSelectF7, which sets this action id.
        if ("CALLBACK_API".equalsIgnoreCase(actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
            // addApiDeploy returns at once when nothing was selected.
            this.addApiDeploy(returnData);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();

        switch (key) {
            case "addapi":
                this.showApiSelectF7();
                break;
            case "deleteapi":
                this.clickDeleteApi();
                break;
            default:
        }
    }

    /**
     * 点击API删除API按钮。
     */
    private void clickDeleteApi() {
        // Without a current row there is nothing to delete, so no dialog is shown.
        int entryCurrentRowIndex = this.getView().getModel().getEntryCurrentRowIndex("entryentity");
        if (entryCurrentRowIndex < 0) {
            return;
        }

        // 删除选中的1条记录后将无法恢复，\r\n确定要删除该记录吗？
        this.getView().showConfirm(ResManager.loadKDString("删除选中的1条记录后将无法恢复，\r\n确定要删除该记录吗？", "SubApiSettingEdit_5",
                "swc-hpdi-formplugin"),
                MessageBoxOptions.OKCancel,
                ConfirmTypes.Delete,
                new ConfirmCallBackListener(CONFIRM_CALLBACK_DELETE_API, this));
    }

    private void deleteApi() {
        // The row is deleted only after the Delete confirm returns Yes.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        this.getModel().deleteEntryRow("entryentity", entryCurrentRowIndex);
        // API 已改变 删除对应的API树节点。
        this.reloadApiTreeData();
    }

    /**
     * 添加API方案。
     * @param returnData f7 选择列表
     */
    private void addApiDeploy(ListSelectedRowCollection returnData) {
        if (CollectionUtils.isEmpty(returnData)) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // APIs already in the rows are skipped, so picking them again adds nothing.
        Set<Long> apiIdSet = getApiIdSet();

        model.beginInit();

        TableValueSetter tableValueSetter = new TableValueSetter();
        tableValueSetter.addField(FIELD_API_DEPLOY);
        tableValueSetter.addField(FIELD_IS_CONVERT_OBJECT);
        tableValueSetter.addField(FIELD_TARGET_OBJECT);

        for (ListSelectedRow returnDatum : returnData) {
            Object id = returnDatum.getPrimaryKeyValue();
            if (apiIdSet.contains(id)) {
                continue;
            }

            // Prefills the convert flag and target object exactly as updateEntryEntity does.
            final String targetObject = DEFAULT_API_NUMBER_MAP.get(id);
            tableValueSetter.addRow(new Object[]{id, SWCStringUtils.isNotEmpty(targetObject), targetObject});
        }

        // New rows are appended after the existing ones; unlike updateEntryEntity, the existing
        // rows are not cleared.
        model.batchCreateNewEntryRow("entryentity", tableValueSetter);
        model.endInit();
        this.getView().updateView("entryentity");

        // 更新API树形数据描述。
        reloadApiTreeData();
        // Fills parameters for every row; rows that already have parameters gain no duplicates,
        // because of the key sets.
        updateSubEntryEntity();
    }

    /**
     * 获取订阅业务事件中已选择的 API 集合（不重复）。
     * @return  API 集合。
     */
    private Set<Long> getApiIdSet() {
        // Collects the deploy ids of the current rows; used to skip duplicates and to exclude them
        // from the API picker.
        DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return Collections.emptySet();
        }

        Set<Long> result = new HashSet<>(16);
        for (DynamicObject entry : dynamicObjectCollection) {
            result.add(entry.getLong("apideploy.id"));
        }
        return result;
    }

    /**
     * 查询 API 方案。
     */
    private void showApiSelectF7() {
        // Opens the API deploy list as a multi-select picker.
        ListShowParameter msg = ShowFormHelper.createShowListForm("hrcs_apideploy", true, 2);
        ListFilterParameter listFilterParameter = msg.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        // Hides APIs that are already added or not enabled, so only new enabled APIs can be
        // picked.
        qFilters.add(new QFilter("id", "not in", getApiIdSet()));
        qFilters.add(new QFilter("enable", "=", "1"));

        // Routes the picker's close to closedCallBack with action id "CALLBACK_API".
        msg.setCloseCallBack(new CloseCallBack(SubApiSettingEdit.class.getName(), "CALLBACK_API"));
        this.getView().showForm(msg);
    }
}
