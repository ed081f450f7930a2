/*
 * Edits a collaboration rule group: choosing a collaboration rule template fills the activity
 * entry rows, each row can hold an execution precondition rule, and changing the scene or the
 * control strategy clears dependent rules after a confirmation. Precondition rules live in a page
 * cache map keyed by rule number (CACHE_RULE_DESIGN_DATA). The map is built when data is bound or
 * copied, read when the rule designer opens and updated when it closes. Scene and template
 * confirmations carry the previous value as custom data, so Cancel can restore it inside
 * beginInit/endInit without re-entering the change handler. Structural changes queue a client
 * callback that reloads the field map and field rule trees, and successful save-type operations
 * queue a refresh callback that clientCallBack turns into a refresh operation.
 */
package kd.swc.hpdi.formplugin.web.basedata.cloudcolla;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.cloudcolla.PayRollActGrpHelper;
import kd.swc.hpdi.common.constants.PayRollActGrpConstants;
import kd.swc.hpdi.common.entity.HRPolicyEntity;
import kd.swc.hpdi.common.entity.HrRuleDesignEntity;
import kd.swc.hpdi.common.entity.HrUsableRangeEntity;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * The listener interfaces are implemented by this instance itself: registerListener hands it to
 * the precondition text field and to several basedata fields, so their button clicks and F7
 * selections come back into click, beforeClick and beforeF7Select. State shared between requests
 * lives only in the data model and in page caches.
 */
public class PayRollActGrpEdit extends AbstractFormPlugin implements ClickListener, RowClickEventListener, BeforeF7SelectListener, PayRollActGrpConstants {

    private static final Log LOGGER = LogFactory.getLog(PayRollActGrpEdit.class);

    /**
     * Custom show-parameter key read by preHandlerRuleEngineDataId; only the value "NEW" makes it
     * strip ids.
     */
    public static final String RULE_ENGINE_DATA_MODE = "ruleEngineDataMode";


    /**
     * Callback id of the scene change confirmation; confirmCallBack routes it to
     * onSceneChangedCallback.
     */
    public static final String CONFIRM_CALLBACK_SCENE_CHANGED = "CONFIRM_CALLBACK_SCENE_CHANGED";

    /**
     * Callback id of the control strategy confirmation; confirmCallBack routes it to
     * onCtrlStrategyCallBack.
     */
    public static final String CALLBACK_CTRLSTRATEGY_CHANGED="CALLBACK_CTRLSTRATEGY_CHANGED";

    /**
     * Client callback name that asks for the field map and field rule trees to reload;
     * sendReloadMessage appends "#CLEAR" when all nodes should be dropped first.
     */
    public static final String CALLBACK_RELOAD_MAP_RULE_TREE="CALLBACK_RELOAD_MAP_RULE_TREE";

    /**
     * Field key of the template basedata; as a compile-time constant it can also serve as a case
     * label in the switch statements below.
     */
    public static final String PAYROLLACTGTPL = "payrollactgtpl";



    /**
     * Works out whether the precondition designer may edit: ADDNEW when editing is allowed,
     * otherwise VIEW. Its only caller here is getRuleParaMap, which passes the result as
     * dataStatus.
     */
    private OperationStatus getPageStatus() {
        String formId = getView().getFormShowParameter().getFormId();
        String string = getModel().getDataEntity().getString("status");
        // Permission check for the current user on this form; the permission item id is passed to
        // hasPerm unchanged.
        boolean isHaveModifyPerm = SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), formId,
                "4715a0df000000ac");
        OperationStatus pageStatus = getView().getFormShowParameter().getStatus();
        // History pages decide from the isChange custom parameter or the data status, not from the
        // status field.
        if (BaseDataHisHelper.isHisPage(getView())) {
            Boolean isChange = (Boolean) getView().getFormShowParameter().getCustomParams().get("isChange");
            // isChange is unboxed only after the null check; for example, isChange true on a page
            // opened as ADDNEW gives ADDNEW even without the permission.
            if (isChange != null && isChange && (isHaveModifyPerm || OperationStatus.ADDNEW.equals(pageStatus))) {
                return OperationStatus.ADDNEW;
            }
            String dataStatus = getModel().getDataEntity().getString("datastatus");
            // A datastatus of "-3" also makes a history page editable under the same
            // permission-or-ADDNEW condition; every other history case is VIEW.
            if ("-3".equals(dataStatus) && (isHaveModifyPerm || OperationStatus.ADDNEW.equals(pageStatus))) {
                return OperationStatus.ADDNEW;
            }
            return OperationStatus.VIEW;
        }
        // Outside history pages only status "A", compared case-insensitively, can be editable; for
        // example, status "A" with no permission on a page opened in EDIT returns VIEW.
        if ("A".equalsIgnoreCase(string) && (isHaveModifyPerm || OperationStatus.ADDNEW.equals(pageStatus))) {
            return OperationStatus.ADDNEW;
        }
        return OperationStatus.VIEW;
    }

    /**
     * After a copy, the new record is bound to the current organization, loses the source policy,
     * and its row rules are turned into fresh cached copies with new numbers.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        long orgId = RequestContext.getOrCreate().getOrgId();
        // The copy belongs to the current user's organization, not to the source record's.
        getModel().setValue("createorg", orgId);
        getModel().setValue("policy", null);
        // 创建执行前提条件缓存
        createExePreRuleCache();
    }

    /**
     * Hides the revise button and applies template-derived flags to the loaded rows before the
     * form is bound.
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        getView().setVisible(Boolean.FALSE, new String[]{"bar_revise"});
        DynamicObject dataEntity = getModel().getDataEntity();
        // Running before binding puts the must-execute and preset flags into the model before the
        // grid is first drawn.
        reloadPayRollActgTplData(dataEntity.getDynamicObject(PAYROLLACTGTPL));
    }

    /**
     * A page opened with isChange true gets its row rules copied into the cache as new rules, as
     * after a copy.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        boolean isFromLastCopy = MapUtils.getBoolean(customParams, "isChange", Boolean.FALSE);
        if (isFromLastCopy) {
            createExePreRuleCache();
            // Resets the dirty flag raised by the cache build, so a freshly opened change page
            // does not count as edited.
            getModel().setDataChanged(false);
        }
    }

    /**
     * Sets the business application, rebuilds the precondition cache from the bound rows and locks
     * the subscriber field on history pages.
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // 协助对象
        getModel().setItemValueByNumber("bizapp", "hsas");
        // Clears the dirty flag from the bizapp assignment, so opening the page alone is not an
        // edit.
        getModel().setDataChanged(false);
        reloadExePreRuleDesignCache();
        // History pages never allow changing the message subscriber.
        if (BaseDataHisHelper.isHisPage(getView())) {
            getView().setEnable(Boolean.FALSE, new String[]{"msgsubscriber"});
        }
    }

    /**
     * Guards the button of the precondition text field before click runs.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("ruledesignstr".equals(key)) {
            // true cancels the click, so the rule designer is not opened until a scene is chosen.
            evt.setCancel(validateBeforePopRuleDesign());
        }
    }

    /**
     * Dispatches header and row field changes by property name; unlisted fields are ignored.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        String fieldKey = event.getProperty().getName();
        // IOException can only come from the template copy path; it is rethrown unchecked through
        // the helper.
        try {
            switch (fieldKey) {
                case PAYROLLACTGTPL:
                    payRollActGrpTplPropertyChanged(event);
                    break;
                case "payrollact":
                    abstractSortEntryEntity();
                    break;
                case "ruledesignstr":
                    clearExePreRuleDesignData(event);
                    break;
                case "scene":
                    onScenePropertyChanged(event);
                    break;
                case "ctrlstrategy":
                    onCtrlStrategyPropertyChanged(event);
                    break;
                default:
                    break;
            }
        } catch (IOException ex) {
            throw PayRollActGrpHelper.getDefaultException(ex);
        }
    }

    /**
     * Only the first ChangeData is read, so the handler expects a single-value change of the
     * header field.
     */
    private void onCtrlStrategyPropertyChanged(PropertyChangedArgs event) {
        ChangeData changeData = event.getChangeSet()[0];
        String newValue = (String) changeData.getNewValue();
        String oldValue = (String) changeData.getOldValue();
        //更改控制策略为私有的时候执行
        if ("7".equals(newValue) && !"7".equals(oldValue)) {
            getView().getPageCache();
            // The old value is passed as custom data so onCtrlStrategyCallBack can write it back
            // on Cancel.
            getView().showConfirm(ResManager.loadKDString("更改控制策略为私有将清空字段取值设置中的字段规则。是否继续？", "PayRollActGrpEdit_13", "swc-hpdi-formplugin"),
                    null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(CALLBACK_CTRLSTRATEGY_CHANGED, this), null, oldValue);
        }
        else if ("7".equals(oldValue) && !"7".equals(newValue)) {
            // Leaving "7": every cached node page whose model has data gets a client callback
            // queued and pushed with sendFormAction so it refreshes its F7 filter. Any other
            // change, such as one non-"7" value to another, does nothing.
            Map<String, String> nodePageMap = (Map<String, String>) new SWCPageCache(getView()).get("CACHE_NODE_PAGE_ID_MAP", Map.class);
            // No cached node pages means there are no child views to notify.
            if (CollectionUtils.isEmpty(nodePageMap)) {
                return;
            }
            nodePageMap.forEach((nodePage, pageId) -> {
                IFormView view = getView().getView(pageId);

                if (view.getModel().isDataLoaded()) {
                    view.addClientCallBack("CLIENT_CALLBACK_UPDATE_F7_FILTER");
                    getView().sendFormAction(view);
                }
            });
        }
    }

    /**
     * Changing the scene invalidates row preconditions and field rules, so a confirmation precedes
     * any clearing unless nothing was chosen before.
     */
    private void onScenePropertyChanged(PropertyChangedArgs event) {
        ChangeData changeSet = event.getChangeSet()[0];
        DynamicObject oldValue = (DynamicObject) changeSet.getOldValue();
        // 首次选择场景时无需确认
        if (null == oldValue) {
            // A first selection has nothing to lose, so the trees reload and row rules are cleared
            // without asking.
            sendReloadMessage(true);
            clearPolicyAndRuleData();
            return;
        }

        // The old scene id goes as a string custom value, restored by onSceneChangedCallback on
        // Cancel.
        getView().showConfirm(ResManager.loadKDString("更改场景将清空协作活动设置的执行前提条件和字段取值设置的字段规则。是否继续？", "PayRollActGrpEdit_12", "swc-hpdi-formplugin"),
                null, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRM_CALLBACK_SCENE_CHANGED, this), null, oldValue.getString("id"));
    }

    /**
     * Yes clears all row rules and reloads the trees; Cancel puts the old scene back; any other
     * result leaves things as they are.
     */
    private void onSceneChangedCallback(MessageBoxClosedEvent event) {
        MessageBoxResult result = event.getResult();
        if (MessageBoxResult.Yes.equals(result)) {
            clearPolicyAndRuleData();
            sendReloadMessage(true);
        }
        if (MessageBoxResult.Cancel.equals(result)) {
            String oldValue = (String) event.getCustomVaule();
            AbstractFormDataModel model = (AbstractFormDataModel)getModel();
            // beginInit/endInit suppress change events, so writing the old scene back does not
            // re-enter onScenePropertyChanged and prompt again; updateView then redraws the field.
            model.beginInit();
            // An empty custom value or the text "null" restores an empty scene; otherwise the text
            // is parsed as a Long id.
            model.setValue("scene", SWCStringUtils.isNotEmpty(oldValue) && !"null".equalsIgnoreCase(oldValue) ? Long.valueOf(oldValue) : null);
            model.endInit();
            getView().updateView("scene");
        }
    }

    /**
     * Scene changes use this form, clearing row preconditions as well as field rules.
     */
    private void clearPolicyAndRuleData() {
        clearPolicyAndRuleData(true);
    }

    /**
     * The flag decides whether preconditions go too; the control strategy callback passes false
     * and keeps them.
     */
    private void clearPolicyAndRuleData(boolean isClearExePreCondition) {
        clearAllFieldRuleData(isClearExePreCondition);
    }

    /**
     * Reacts to a new template selection on the header.
     */
    private void payRollActGrpTplPropertyChanged(PropertyChangedArgs event) throws IOException {
        ChangeData changeData = event.getChangeSet()[0];
        Object oldValue = changeData.getOldValue();
        // First selection copies the template rows at once; replacing or clearing an existing
        // template goes through a confirmation first.
        if (oldValue == null) {
            Object newValue = changeData.getNewValue();
            copyTplEntryEntity(newValue);
        } else {
            showTplConfirmIfOldNewValDiffer(changeData.getOldValue());
        }
    }

    /**
     * Clears field rule subentries under every activity row and, when asked, the precondition
     * number, object and text of each row.
     */
    public void clearAllFieldRuleData(boolean isClearExePreCondition) {
        IDataModel model = this.getModel();
        int index = model.getEntryCurrentRowIndex("entryentity");
        int entryCount = model.getEntryRowCount("entryentity");
        for(int i = 0; i < entryCount; ++i) {
            // The subentry belongs to the current parent row, so focus moves to row i before its
            // field rules are deleted.
            model.setEntryCurrentRowIndex("entryentity", i);
            if(isClearExePreCondition) {
                model.setValue("ruledesign", null, i);
                model.setValue("ruledesignnumber", null, i);
                model.setValue("ruledesignstr", null, i);
            }
            model.deleteEntryData("fieldrulesubentryentity");
        }
        // Restores the focus the user had before the loop.
        model.setEntryCurrentRowIndex("entryentity", index);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Ids come from the ConfirmCallBackListener instances created in the change handlers;
        // "msgcallback" and unknown ids take no action.
        switch (messageBoxClosedEvent.getCallBackId()) {
            case "CALLABCK_TPL_CONFIRM":
                payrollActGrpTplCallback(messageBoxClosedEvent);
                break;
            case CONFIRM_CALLBACK_SCENE_CHANGED:
                onSceneChangedCallback(messageBoxClosedEvent);
                break;
            case CALLBACK_CTRLSTRATEGY_CHANGED:
                 onCtrlStrategyCallBack(messageBoxClosedEvent);
                break;
            case "msgcallback":
            default:
                break;
        }
    }

    /**
     * Wires this plugin to its controls; several controls are fetched here without listeners being
     * added.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        TextEdit ruleDesign = this.getView().getControl("ruledesignstr");
        // Button clicks on the precondition text field reach beforeClick and then click.
        ruleDesign.addButtonClickListener(this);
        Tab fieldMapTab = getView().getControl("tabap");
        TreeView fieldMapTree = getView().getControl("fieldmaptree");
        TreeView fieldRuleTree = getView().getControl("fieldruletree");
        Search fieldRuleSearch = getView().getControl("fieldrulesearch");
        Search fieldMapSearch = getView().getControl("fieldmapsearch");
        BasedataEdit payRollAct = getView().getControl("payrollact");
        // F7 listeners go on six fields, but beforeF7Select adds filters only for scene,
        // msgsubscriber and the template; the others reach its default branch.
        payRollAct.addBeforeF7SelectListener(this);
        BasedataEdit fieldMapObj = getView().getControl("actgfieldmapobjview");
        fieldMapObj.addBeforeF7SelectListener(this);
        BasedataEdit fieldMapView = getView().getControl("fieldmapview");
        fieldMapView.addBeforeF7SelectListener(this);
        Tab policyTab = getView().getControl("policytabap");
        BasedataEdit scene = getView().getControl("scene");
        scene.addBeforeF7SelectListener(this);
        BasedataEdit msgSub = getView().getControl("msgsubscriber");
        msgSub.addBeforeF7SelectListener(this);
        BasedataEdit payrollactgtpl = getView().getControl(PAYROLLACTGTPL);
        payrollactgtpl.addBeforeF7SelectListener(this);
    }


    /**
     * Finishes a control strategy change after the user answers the prompt.
     */
    private void onCtrlStrategyCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

        MessageBoxResult result = messageBoxClosedEvent.getResult();
        String oldValue=(String) messageBoxClosedEvent.getCustomVaule();
        // Yes passes false, so row preconditions stay and only field rule subentries are deleted,
        // then the trees are rebuilt from scratch.
        if(MessageBoxResult.Yes.equals(result)) {
            clearPolicyAndRuleData(false);
            sendReloadMessage(true);
        }
        else if(MessageBoxResult.Cancel.equals(result)) {
            // Cancel writes the previous strategy back from the custom value carried by the
            // prompt.
            getModel().setValue("ctrlstrategy", oldValue);
        }

    }

    /**
     * Routes closed child forms by action id: the precondition designer and the activity list.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("EXE_PRE_RULE_POLICY".equals(closedCallBackEvent.getActionId())) {
            exePreRuleCallBackHandler(closedCallBackEvent);
        }
        if ("CALLBACK_SHOW_PAY_ROLL_ACT_SETTING_NEW_PAGE".equals(closedCallBackEvent.getActionId())) {
            showPayRollActSettingNewPageCallBackHandler(closedCallBackEvent);
        }
    }

    /**
     * beforeClick has already cancelled this when no scene is set, so the designer opens only with
     * a scene selected.
     */
    @Override
    public void click(EventObject event) {
        super.click(event);
        Control source = (Control) event.getSource();
        String key = source.getKey();
        // TextEdit 点击事件
        if ("ruledesignstr".equals(key)) {
            showExePreRuleDesignPage();
        }

    }

    /**
     * Adds list filters before an F7 lookup opens, chosen by the field's property name.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        switch (fieldKey) {
            case "scene":
                onBeforeSceneSelected(event);
                break;
            case "msgsubscriber":
                // Message subscribers are restricted to one subscribebd value.
                event.addCustomQFilter(new QFilter("subscribebd", "=", 107010L));
                break;
            case PAYROLLACTGTPL:
                onBeforePayrollactgtplSelected(event);
                break;
            default:
                break;
        }
    }

    /**
     * Limits selectable scenes to two business applications.
     */
    private void onBeforeSceneSelected(BeforeF7SelectEvent event) {
        // The same two app ids feed the query filter and a custom parameter of the lookup form.
        List<String> appIds = Arrays.asList("/UHMBBGZQ65X", "0NXW1VOPH+QV");
        event.addCustomQFilter(new QFilter("bizappid.id", "in", appIds));
        FormShowParameter formShowParameter = event.getFormShowParameter();
        // The parameter is JSON-style array text: ids a and b become ["a","b"].
        formShowParameter.setCustomParam("bizappids", appIds.stream().collect(Collectors.joining("\",\"", "[\"", "\"]")));
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
        FormOperate formOperate = (FormOperate) event.getSource();
        String operateKey = formOperate.getOperateKey();
        // Cancelling stops the operation before it runs, so afterDoOperation does not reach its
        // deleteentry or newentryf7 branch for a rejected request.
        switch (operateKey) {
            case "deleteentry":
                if(validateBeforeDeletePayrollactEntry()){
                    event.setCancel(true);
                }
                break;
            case "donothing_newentryf7":
                if (validateBeforeNewPayrollactEntry()) {
                    event.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Answers the "refresh" client callback queued by afterDoOperation by running the refresh
     * operation.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        String name = e.getName();
        if("refresh".equalsIgnoreCase(name)){
            getView().invokeOperation("refresh");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            // 操作成功后通过客户端回调刷新页面
            case "save":
            case "formsubmit":
            case "unsubmit":
            case "audit":
            case "unaudit":
            case "donothing_confirmchange":
            case "changesave":
                OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
                // Only successful operations queue "refresh"; a failed save leaves the page as it
                // is.
                if (operationResult.isSuccess()) {
                    getView().addClientCallBack("refresh");
                }
                break;
            case "auditconfirmchange":
                IFormView parentView = getView().getParentView();
                if(parentView == null) {
                    return;
                }
                if (!"hpdi_payrollactg".equals(parentView.getEntityId())) {
                    return;
                }
                Boolean isChange  = (Boolean) getView().getFormShowParameter().getCustomParam("isChange");
                if (isChange == null || !isChange) {
                    return;
                }
                break;
            // A deletion leaves gaps in executeseq, so the remaining rows are renumbered from 1.
            case "deleteentry":
                abstractSortEntryEntity();
                break;
            // Reached only after validateBeforeNewPayrollactEntry let the operation through; opens
            // the filtered activity list.
            case "donothing_newentryf7":
                showPayRollActSettingNewPage();
                break;
            default:
                break;
        }
    }


    /**
     * Turns each row's persisted rule into a new cached rule: the row keeps only the display text
     * and a new number, and the whole cache map is replaced.
     */
    private void createExePreRuleCache() {
        // 执行前规则信息
        int count = getModel().getEntryRowCount("entryentity");
        Map<String, String> exePreRuleCacheMap = new HashMap<>(16);
        // 清空策略ID
        getModel().setValue("policy", null);
        // Rows without a ruledesign object are skipped and contribute nothing to the new map.
        for (int i = 0; i < count; i++) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", i);
            DynamicObject ruleDesign = entryRowEntity.getDynamicObject("ruledesign");
            if (null != ruleDesign) {
                HrRuleDesignEntity hrRule = HrRuleDesignEntity.fromDynamicObject(ruleDesign);
                // Clearing the id and issuing a new number keeps the copy from pointing at the
                // source record's rule.
                hrRule.setId(null);
                hrRule.setRuleNumber(PayRollActGrpHelper.newRuleNumber());
                // The name is set equal to the new number.
                hrRule.setRuleName(hrRule.getRuleNumber());
                // 缓存编号为对应值的JSON
                exePreRuleCacheMap.put(hrRule.getRuleNumber(), hrRule.toJson());
                // 字段保存number == name,清空动态对象
                getModel().setValue("ruledesign", null, i);
                // The display text comes from the rule's filter condition through the helper.
                getModel().setValue("ruledesignstr", PayRollActGrpHelper.formatRuleConditionInfo(hrRule.getFilterCondition()), i);
                getModel().setValue("ruledesignnumber", hrRule.getRuleNumber(), i);
            }
        }
        // 重新缓存规则
        SWCPageCache swcPageCache = new SWCPageCache(getView());
        // This replaces any earlier map, so cached rules of skipped rows are dropped.
        swcPageCache.put("CACHE_RULE_DESIGN_DATA", exePreRuleCacheMap);
    }

    /**
     * Opens the precondition designer modally for the focused row; its result comes back through
     * closedCallBack under EXE_PRE_RULE_POLICY.
     */
    private void showExePreRuleDesignPage() {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setCaption(ResManager.loadKDString("执行前提条件设置", "PayRollActGrpEdit_3", "swc-hpdi-formplugin"));
        billShowParameter.setCustomParams(getRuleParaMap());
        billShowParameter.setFormId("hpdi_ruledesignconfig");
        //设置弹出方式
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("600");
        //模态窗口打开
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        billShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        // The designer opens in the same status as this page, while its own edit rights come from
        // dataStatus in the parameters.
        billShowParameter.setStatus(getView().getFormShowParameter().getStatus());
        //对话框回调
        billShowParameter.setCloseCallBack(new CloseCallBack(this, "EXE_PRE_RULE_POLICY"));
        getView().showForm(billShowParameter);

    }

    /**
     * Builds the designer parameters: the current scene, the cached rule of the focused row, a
     * hidden rule result and the editability from getPageStatus.
     */
    private Map<String, Object> getRuleParaMap() {
        Map<String, Object> param = new HashMap<>(4);
        param.put("sceneId", PayRollActGrpHelper.getCurrentSceneId(getView()));
        // May be null when the row has no number or the cache holds no entry for it; the designer
        // then starts empty.
        param.put("hrRule", getExePreHrRule());
        param.put("ruleResultVisibility", Boolean.FALSE);
        param.put("dataStatus", getPageStatus());
        return param;
    }

    /**
     * getValue without a row index reads the focused entry row, and that row's number is looked up
     * in the cache.
     */
    private HrRuleDesignEntity getExePreHrRule() {
        String ruleDesignNumber = (String) getModel().getValue("ruledesignnumber");
        return getExePreRuleCacheById(ruleDesignNumber);
    }


    /**
     * true means block: it shows an error when no scene is chosen.
     */
    private boolean validateBeforePopRuleDesign() {
        if (null == getModel().getValue("scene")) {
            getView().showErrorNotification(ResManager.loadKDString("请选择场景。", "PayRollActGrpEdit_8", "swc-hpdi-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * Applies template flags to the rows already loaded, without adding or removing rows; a null
     * template does nothing.
     */
    private void reloadPayRollActgTplData(DynamicObject payRollActgTplDyobj) {
        if (null != payRollActgTplDyobj) {
            IDataModel model = getModel();
            DynamicObjectCollection tplEntryentities = payRollActgTplDyobj.getDynamicObjectCollection("entryentity");
            // Table of activity id text to property name to flag, built by the helper from the
            // template rows.
            Table<String, String, Boolean> payRollActProps = PayRollActGrpHelper.getPayRollActProps(tplEntryentities);
            DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
            // An empty template leaves the rows untouched.
            if (CollectionUtils.isEmpty(tplEntryentities)) {
                return;
            }
            model.beginInit();
            // Rows and template rows pair by index; with 5 rows and 3 template rows only rows 0 to
            // 2 are updated.
            for (int i = 0; i < entryEntity.size() && i < tplEntryentities.size(); i++) {
                //持久化是否必须执行
                DynamicObject tplEntryentity = (DynamicObject) tplEntryentities.get(i);
                model.setValue("ismustexecute", tplEntryentity.get("ismustexecute"), i);
                String payRollActId = tplEntryentity.getString("payrollact.id");
                //持久化是否系统预置
                Boolean isPayRollActPreset = payRollActProps.get(payRollActId, "issyspreset");
                // A null flag is treated as not preset, and the row's marker is then left
                // unchanged.
                if (null != isPayRollActPreset && isPayRollActPreset) {
                    model.setValue("ispayrollactsyspreset", "1", i);
                }
            }
            // Ends the event-free window opened by beginInit, so the writes above fired no
            // propertyChanged.
            model.endInit();
            // 刷新整个单据体
            getView().updateView("entryentity");
            // 设置是否执行字段激活状态
            setIsExecuteEnable(tplEntryentities);
        }
    }


    /**
     * Keeps the hidden rule number and object consistent with the row's precondition text.
     */
    private void clearExePreRuleDesignData(PropertyChangedArgs event) {
        ChangeData[] changeSet = event.getChangeSet();
        if (null == changeSet || changeSet.length == 0) {
            return;
        }
        for (ChangeData changeData : changeSet) {
            // The new value is turned into text with String.valueOf before the emptiness test.
            String newValue = String.valueOf(changeData.getNewValue());
            // 当规则设计清空,ruledesign、ruledesignnumber 也要清空
            if (SWCStringUtils.isEmpty(newValue)) {
                // Without a row index these writes hit the focused row, the one whose text
                // changed.
                getModel().setValue("ruledesignnumber", null);
                getModel().setValue("ruledesign", null);
            }
        }
    }

    /**
     * Returns true when it showed a prompt, false for a null old value.
     */
    private boolean showTplConfirmIfOldNewValDiffer(Object oldValObj) {
        if (null != oldValObj) {
            // False marks the template change as pending; the Yes branch of the callback later
            // sets it true.
            new SWCPageCache(getView()).put("tplchangecache", Boolean.FALSE);

            getView().showConfirm(ResManager.loadKDString("若修改“协作规则模板”，“协作活动设置”和“字段取值设置”将会被更新，是否继续？",
                    "PayRollActGrpEdit_1", "swc-hpdi-formplugin"), null,
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("CALLABCK_TPL_CONFIRM", this), null,
                    ((DynamicObject) oldValObj).getString("id"));
            return true;
        }
        return false;
    }

    /**
     * 协作规则模板变更确定回调
     *
     * @param messageBoxClosedEvent messageBoxClosedEvent
     */
    private void payrollActGrpTplCallback(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Yes drops every cached field map and field rule tree before rebuilding the rows from the
        // new template. An IOException from the rebuild is logged and rethrown unchecked. Otherwise
        // the old template is restored without firing change events.
        SWCPageCache pageCache = new SWCPageCache(getView());
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // The flag is set before copying; copyTplEntryEntity then removes the key through
            // getPageCache.
            pageCache.put("tplchangecache", Boolean.TRUE);
            // 字段规则
            getPageCache().batchRemove(Arrays.asList("CACHE_CURRENT_FIELD_RULE_FOCUS_NODE_ID",
                    "FIELD_MAP_TREE_DATA", "FIELD_RULE_TREE_DATA", "IS_FIELD_MAP_ENABLED_DATA", "CACHE_NODE_PAGE_ID_MAP",
                    "CACHE_FIELD_RULE_POLICY"));
            try {
                copyTplEntryEntity(getModel().getValue(PAYROLLACTGTPL));
            } catch (IOException e) {
                LOGGER.error("copyTplEntryentity error.", e);
                throw PayRollActGrpHelper.getDefaultException(e);
            }
        } else {
            // The custom value is the old template id as text; empty text restores no template.
            String oldValObj = (String) messageBoxClosedEvent.getCustomVaule();
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            model.beginInit();

            getModel().setValue(PAYROLLACTGTPL, SWCStringUtils.isEmpty(oldValObj) ? null : Long.valueOf(oldValObj));
            model.endInit();
            getView().updateView(PAYROLLACTGTPL);
            pageCache.remove("tplchangecache");
        }
        // Writes the puts and removes made through this SWCPageCache instance.
        pageCache.saveChanges();
    }

    /**
     * Replaces all activity rows and their subentries with the rows of the given template; null
     * clears the activity rows.
     */
    private void copyTplEntryEntity(Object tplObj) throws IOException {
        IDataModel model = this.getModel();
        if (null != tplObj) {
            // Subentries are cleared before the parent entry they belong to.
            model.deleteEntryData("fieldmapviewentryentity");
            model.deleteEntryData("subentryentity");
            model.deleteEntryData("fieldrulesubentryentity");
            model.deleteEntryData("entryentity");
            DynamicObject tplDyObj = (DynamicObject) tplObj;
            DynamicObjectCollection tplEntryEntities = tplDyObj.getDynamicObjectCollection("entryentity");
            // An empty template still leaves the entries cleared and the trees reloaded.
            if (!tplEntryEntities.isEmpty()) {
                Table<String, String, Boolean> payRollActProps = PayRollActGrpHelper.getPayRollActProps(tplEntryEntities);
                model.beginInit();
                // 按模板分录填充单据体
                setDataIntoEntryEntity(tplEntryEntities, payRollActProps);

                getView().updateView("entryentity");
                model.endInit();
                // 设置是否执行字段激活状态
                setIsExecuteEnable(tplEntryEntities);
            }
        } else {
            model.deleteEntryData("entryentity");
        }
        // Every path, null included, asks the client to clear and reload the trees and refreshes
        // the new-row button.
        sendReloadMessage(true);
        getPageCache().remove("tplchangecache");
        // 刷新按钮状态
        refreshEntryButtonState();
    }

    /**
     * true yields "CALLBACK_RELOAD_MAP_RULE_TREE#CLEAR", false the bare name; the callback is only
     * queued for the client here.
     */
    private void sendReloadMessage(boolean isClearAll) {
        getView().addClientCallBack(isClearAll?CALLBACK_RELOAD_MAP_RULE_TREE+"#CLEAR":CALLBACK_RELOAD_MAP_RULE_TREE);
    }

    /**
     * Locks isexecute on rows whose template row must execute and unlocks the others.
     */
    private void setIsExecuteEnable(DynamicObjectCollection tplEntryEntities) {
        // 设置是否执行字段激活状态
        int size = tplEntryEntities.size();
        // Template row i controls entry row i, matching the index order used when the rows were
        // filled.
        for (int i = 0; i < size; i++) {
            if (((DynamicObject) tplEntryEntities.get(i)).getBoolean("ismustexecute")) {
                getView().setEnable(Boolean.FALSE, i, new String[]{"isexecute"});
            } else {
                getView().setEnable(Boolean.TRUE, i, new String[]{"isexecute"});
            }
        }
    }

    /**
     * 根据基础模板信息设置数据.
     *
     * @param tplEntryEntities    dy.
     * @param payRollActProps     props
     */
    private void setDataIntoEntryEntity(DynamicObjectCollection tplEntryEntities, Table<String, String, Boolean> payRollActProps) {
        // Inserts one entry row per template row at the same index, copying activity, order and
        // must-execute from it.
        IDataModel model = this.getModel();
        int size = tplEntryEntities.size();
        for (int i = 0; i < size; i++) {
            // The row is inserted at i before the values are written, so every setValue below
            // targets that row.
            model.insertEntryRow("entryentity", i);
            DynamicObject tplEntryEntity = (DynamicObject) tplEntryEntities.get(i);
            Long payRollActId = tplEntryEntity.getLong("payrollact.id");
            //协同活动，来源协同规则模板分录
            model.setValue("payrollact", payRollActId, i);
            model.setValue("executeseq", tplEntryEntity.get("executeseq"), i);
            model.setValue("ismustexecute", tplEntryEntity.get("ismustexecute"), i);

            // The props table is keyed by id text, so the Long id goes through String.valueOf;
            // unflagged rows keep their default.
            Boolean isPayRollActPreset = payRollActProps.get(String.valueOf(payRollActId), "issyspreset");
            if (null != isPayRollActPreset && isPayRollActPreset) {
                model.setValue("ispayrollactsyspreset", "1", i);
            }
        }
    }

    private void showPayRollActSettingNewPageCallBackHandler(ClosedCallBackEvent event) {
        // Null return data means the list closed without a selection.
        if (event.getReturnData() != null && SWCStringUtils.equals("CALLBACK_SHOW_PAY_ROLL_ACT_SETTING_NEW_PAGE", event.getActionId())) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
            if (CollectionUtils.isEmpty(returnData)) {
                return;
            }
            // Primary keys of the picked list rows are taken as Long activity ids.
            List<Long> payRollActIds = (List<Long>) returnData.stream().map(rt -> (Long) rt.getPrimaryKeyValue()).collect(Collectors.toList());
            // The helper returns the activity setting rows for these ids, which fix the order used
            // below.
            List<DynamicObject> fillPayRollActSettingEntry = PayRollActGrpHelper.findPayRollActSettingEntry(getView(), payRollActIds);
            addDataToEntryEntityWithOrder(payRollActIds, fillPayRollActSettingEntry);
        }
    }

    /**
     * 按协作活动设置的顺序，将选中的协作活动加入单据体
     *
     * @param fillPayRollActSettingEntry 协作活动设置分录
     * @param payRollActIds 选中的协作活动id
     */
    private void addDataToEntryEntityWithOrder(List<Long> payRollActIds, List<DynamicObject> fillPayRollActSettingEntry) {
        // Inserts the picked activities in the order of the settings list, then renumbers, reloads
        // the trees without clearing them and refreshes the new-row button.
        AbstractFormDataModel dataModel = (AbstractFormDataModel) this.getModel();
        dataModel.beginInit();
        for (int i = 0; i < fillPayRollActSettingEntry.size(); i++) {
            DynamicObject tempEntryRow = fillPayRollActSettingEntry.get(i);
            Long tmpPayRollActId = tempEntryRow.getLong("payrollact.id");
            // Iteration follows the settings list, not the pick order; settings rows that were not
            // picked are skipped.
            if (payRollActIds.contains(tmpPayRollActId)) {
                getModel().insertEntryRow("entryentity", i);
                getModel().setValue("payrollact", tmpPayRollActId, i);
                // This executeseq is provisional; abstractSortEntryEntity renumbers all rows
                // afterward.
                getModel().setValue("executeseq", i + 1, i);
                getModel().setValue("ismustexecute", tempEntryRow.get("ismustexecute"), i);
            }
        }
        dataModel.endInit();
        // 刷新整个单据体
        getView().updateView("entryentity");
        abstractSortEntryEntity();
        // false keeps the existing tree nodes; only new activities need loading.
        sendReloadMessage(false);
        refreshEntryButtonState();
    }

    /**
     * Stores the rule returned by the precondition designer on the focused row and in the cache.
     */
    private void exePreRuleCallBackHandler(ClosedCallBackEvent closedCallBackEvent) {
        HrRuleDesignEntity rule = (HrRuleDesignEntity) closedCallBackEvent.getReturnData();
        // No return data means the designer closed without confirming, so the row stays as it was.
        if (null == rule) {
            return;
        }
        getModel().setValue("ruledesignstr", PayRollActGrpHelper.formatRuleConditionInfo(rule.getFilterCondition()));
        getModel().setValue("ruledesignnumber", rule.getRuleNumber());
        // 添加缓存
        putExePreRuleToCache(rule);
    }

    /**
     * Rebuilds the rule cache from the bound rows, reusing earlier cached entries for rows that
     * only carry a number.
     */
    private void reloadExePreRuleDesignCache() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        // No rows leaves the existing cache untouched.
        if(CollectionUtils.isEmpty(entryEntity))
            return;
        SWCPageCache swcPageCache =  new SWCPageCache(getView());
        // Earlier cache, as left by a copy that cleared the ruledesign objects.
        Map<String,String> lastCacheMap = (Map<String, String>) swcPageCache.get("CACHE_RULE_DESIGN_DATA",Map.class);
        Map<String, String> cacheDataMap = new HashMap<>(16);
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = (DynamicObject) entryEntity.get(i);
            DynamicObject ruleDesignDy = dynamicObject.getDynamicObject("ruledesign");
            String ruleNumber = dynamicObject.getString("ruledesignnumber");
            // A persisted rule wins and refreshes the row's text and number. Otherwise, a row with
            // only a number keeps whatever the earlier cache held for it, which may be null.
            if (null != ruleDesignDy) {
                HrRuleDesignEntity rule = HrRuleDesignEntity.fromDynamicObject(ruleDesignDy);
                String number = rule.getRuleNumber();
                cacheDataMap.put(number, rule.toJson());
                if (!SWCStringUtils.isEmpty(number)) {
                    getModel().setValue("ruledesignstr", PayRollActGrpHelper.formatRuleConditionInfo(rule.getFilterCondition()), i);
                    getModel().setValue("ruledesignnumber", number, i);
                    // Keeps the refreshed display values from marking the form as edited.
                    getModel().setDataChanged(false);
                }

            } else if(!SWCStringUtils.isEmpty(ruleNumber) && !CollectionUtils.isEmpty(lastCacheMap)){
                // 沿用上次缓存中的规则
                cacheDataMap.put(ruleNumber, lastCacheMap.get(ruleNumber));
            }
        }
        // 重新缓存规则
        swcPageCache.put("CACHE_RULE_DESIGN_DATA", cacheDataMap);
    }


    /**
     * 跳到系统预置协助组群设置列表页面
     */
    private void showPayRollActSettingNewPage() {
        // Opens the activity list restricted to activities of the chosen template that the grid
        // does not yet contain.
        DynamicObject payRollActGrpTpl = getModel().getDataEntity().getDynamicObject(PAYROLLACTGTPL);


        // A template is required; without one only a notification is shown.
        if(null==payRollActGrpTpl) {
            getView().showTipNotification(ResManager.loadKDString("请选择“协作规则模板”。", "PayRollActGrpEdit_9", "swc-hpdi-formplugin"));
            return;
        }

        ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsbs_payrollact", false);
        showParameter.setCloseCallBack(new CloseCallBack(this, "CALLBACK_SHOW_PAY_ROLL_ACT_SETTING_NEW_PAGE"));


        //选中模板协作活动，
        DynamicObjectCollection payRollActCollection = payRollActGrpTpl.getDynamicObjectCollection("entryentity");
        //模板中包含的协作活动id
        List<Long> inIds = new ArrayList<>(10);
        // Template rows without an activity are ignored.
        if (!CollectionUtils.isEmpty(payRollActCollection)) {
            for (DynamicObject payRollActEntry : payRollActCollection) {
                DynamicObject payRollAct = payRollActEntry.getDynamicObject("payrollact");
                if (null != payRollAct) {
                    inIds.add((Long) payRollAct.getPkValue());
                }
            }
        }
        // A template with no activities gives nothing to offer.
        if(inIds.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("所选择的协作规则模板不包含协作活动，请重新选择。","PayRollActGrpEdit_6","swc-hpdi-formplugin"));
            return;
        }
        //单据体中已添加的协作活动id
        List<Long> notInIds = new ArrayList<>(10);
        // Ids already in the grid are collected to exclude them from the list.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        if (!CollectionUtils.isEmpty(entryEntity)) {
            for (DynamicObject entity : entryEntity) {
                DynamicObject payRollAct = entity.getDynamicObject("payrollact");
                if (null != payRollAct) {
                    notInIds.add((Long) payRollAct.getPkValue());
                }
            }
        }
        // Example: template {1,2,3} and grid {1,2,3} stop here; grid {1} goes on and the list
        // shows 2 and 3.
        if(notInIds.containsAll(inIds)) {
            getView().showTipNotification(ResManager.loadKDString("已添加协作规则模板“{0}”中的所有协作活动。","PayRollActGrpEdit_5","swc-hpdi-formplugin",getModel().getDataEntity().getString("payrollactgtpl.name")));
            return;
        }
        //构造参数，创建过滤器对象

        List<QFilter> qFilters = new ArrayList<>(10);
        //选中的模板里包含的协作活动
        qFilters.add(new QFilter("id", "in", inIds));
        //已选中的
        qFilters.add(new QFilter("id", "not in", notInIds));

        // Both filters combine, so the list shows only template activities not yet added.
        ListFilterParameter listFilterParameter = new ListFilterParameter(qFilters,"id");
        showParameter.setListFilterParameter(listFilterParameter);
        //弹出页面
        this.getView().showForm(showParameter);
    }

    /**
     * Looks up a cached rule by number; an empty key, a missing cache or a missing entry gives
     * null.
     */
    private HrRuleDesignEntity getExePreRuleCacheById(String key) {
        if (SWCStringUtils.isEmpty(key)) {
            return null;
        }
        SWCPageCache swcPageCache = new SWCPageCache(getView());
        Map<String, String> map = (Map<String, String>) swcPageCache.get("CACHE_RULE_DESIGN_DATA", Map.class);
        if (CollectionUtils.isEmpty(map)) {
            return null;
        }
        String ruleStr = map.get(key);
        if (SWCStringUtils.isEmpty(ruleStr)) return null;
        HrRuleDesignEntity cast = null;
        try {
            // A JSON parse failure is logged and raised as a KDBizException with the helper's
            // default error code.
            cast = SWCJSONUtils.cast(ruleStr, HrRuleDesignEntity.class);
        } catch (IOException e) {
            LOGGER.error("解析json字符串出现错误.", e);
            throw new KDBizException(e, PayRollActGrpHelper.getDefaultErrorCode());
        }
        return cast;
    }

    /**
     * Merges one rule into the cache map under its number; a rule with the same number is
     * overwritten.
     */
    private void putExePreRuleToCache(HrRuleDesignEntity rule) {
        if (null == rule) {
            return;
        }
        SWCPageCache swcPageCache = new SWCPageCache(getView());
        Map<String, String> map = (Map<String, String>) swcPageCache.get("CACHE_RULE_DESIGN_DATA", Map.class);
        // A missing or empty map is replaced by a new one, so the first rule still gets stored.
        if (CollectionUtils.isEmpty(map)) {
            map = new HashMap<>();
        }
        // 放入缓存
        map.put(rule.getRuleNumber(), rule.toJson());
        // 重新缓存规则
        swcPageCache.put("CACHE_RULE_DESIGN_DATA", map);
    }

    /**
     * Immutable map of the current scene id, the creating organization id and the fixed
     * ctrlStrategy "5".
     */
    private Map<String, Object> getFieldRuleCommomValue() {
        DynamicObject dataEntity = getModel().getDataEntity();
        return ImmutableMap.of("sceneId", dataEntity.getLong("scene.id"),
                "createOrgId", dataEntity.getLong("createorg.id"),
                "ctrlStrategy", "5");
    }

    /**
     * In "NEW" data mode, nulls the ids of each policy and of its rule and usable range entries in
     * place, and returns the same list.
     */
    private List<HRPolicyEntity> preHandlerRuleEngineDataId(List<HRPolicyEntity> policyList) {
        if (policyList == null || policyList.isEmpty()) {
            return policyList;
        }
        String ruleEnginDataMode = (String) getView().getFormShowParameter().getCustomParam(RULE_ENGINE_DATA_MODE);
        // Any mode other than "NEW", or none, returns the list unchanged; null or empty input is
        // returned as is.
        if (ruleEnginDataMode == null || !"NEW".equals(ruleEnginDataMode)) {
            return policyList;
        }
        for (HRPolicyEntity hrPolicyEntity : policyList) {
            hrPolicyEntity.setId(null);
            List<HrRuleDesignEntity> entryRuleList = hrPolicyEntity.getEntryRuleList();
            if (entryRuleList != null && entryRuleList.size() != 0) {
                entryRuleList.stream().forEach(item -> item.setId(null));
            }
            List<HrUsableRangeEntity> entryBuList = hrPolicyEntity.getEntryBuList();
            if (entryBuList != null && entryBuList.size() != 0) {
                entryBuList.stream().forEach(item -> item.setId(null));
            }
        }
        return policyList;
    }

    /**
     * Sets executeseq to row position plus one; after deleting the second of four rows the rest
     * read 1, 2, 3.
     */
    private void abstractSortEntryEntity() {
        DynamicObjectCollection entryEntityObjs = getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entryEntityObjs.size(); i++) {

            getModel().setValue("executeseq", i + 1, i);
        }
    }



    /**
     * Returns true to cancel adding rows, showing a tip for each reason.
     */
    private boolean validateBeforeNewPayrollactEntry() {
        // Activity ids already in the grid.
        DynamicObjectCollection doc = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        List<Long> existList = doc.stream().
                map(ee -> ee.getLong("payrollact.id")).
                collect(Collectors.toList());
        long payrollactgtplId = getModel().getDataEntity().getLong("payrollactgtpl.id");

        // An id of 0 means no template is selected.
        if(0L == payrollactgtplId) {
            getView().showTipNotification(ResManager.loadKDString("请选择“协作规则模板”。", "PayRollActGrpEdit_9", "swc-hpdi-formplugin"));
            return true;
        }
        // The template is loaded again by id instead of using the header's copy.
        DynamicObject payRollObj = PayRollActGrpHelper.getPayRollActGrpTplById(payrollactgtplId);
        DynamicObjectCollection payRollCollections = payRollObj.getDynamicObjectCollection("entryentity");
        // Equal counts are read as all activities added; for example a template of 3 rows against
        // 3 grid rows stops here.
        if(payRollCollections.size() == existList.size()) {
            getView().showTipNotification(ResManager.loadKDString("已添加协作规则模板“{0}”中的所有协作活动。",
                    "PayRollActGrpEdit_5", "swc-hpdi-formplugin",getModel().getDataEntity().getString("payrollactgtpl.name")));
            return true;
        }
        // Template activity ids not yet in the grid; template {1,2,3} with grid {1,2} gives {3},
        // and adding continues.
        Set<Long> idSet = payRollCollections.stream().
                map(ee->ee.getLong("payrollact.id")).
                filter(ee -> !existList.contains(ee)).
                collect(Collectors.toSet());
        // Nothing left to add, although the counts differed.
        if(idSet.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("所选择的协作规则模板不包含协作活动，请重新选择。",
                    "PayRollActGrpEdit_6", "swc-hpdi-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * Returns true to cancel the deletion when the selected row must execute.
     */
    private boolean validateBeforeDeletePayrollactEntry() {
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRowNumber = entryGrid.getSelectRows();
        // No selection lets the operation go on.
        if (selectRowNumber == null || selectRowNumber.length == 0) {
            return false;
        }
        // Only the first selected index is examined; a selection of rows 2 and 4 checks row 2.
        boolean isMustExecute = ((DynamicObject) getModel().getEntryEntity("entryentity").get(selectRowNumber[0])).getBoolean("ismustexecute");
        if (isMustExecute) {
            String payrollactName = ((DynamicObject) getModel().getEntryEntity("entryentity").get(selectRowNumber[0])).getString("payrollact.name");
            getView().showTipNotification(ResManager.loadKDString("协作活动“{0}”必须执行，不可删除。",
                    "PayRollActGrpEdit_4", "swc-hpdi-formplugin",payrollactName));
        }
        return isMustExecute;
    }

    /**
     * Restricts template choices to the business applications of the current rule type, chosen by
     * entity id.
     */
    private void onBeforePayrollactgtplSelected(BeforeF7SelectEvent event) {
        String entityId = this.getView().getEntityId();
        // 按当前协作规则类型限定模板的业务应用
        Set<String> appIds = new HashSet<>(16);
        switch (entityId) {
            case "hpdi_collarulesal": {
                appIds = PayRollActGrpHelper.getAppIds(SWCConstants.BUSINESSTYPE_SAL);
                // The salary rule type also allows two app ids beyond those the helper returns.
                appIds.add("2AXKDRPJUQ77");
                appIds.add("17/+CT1QBPNP");
                break;
            }
            case "hpdi_collarulecdm":
                appIds = PayRollActGrpHelper.getAppIds(SWCConstants.BUSINESSTYPE_CDM);
                break;
            case "hpdi_collarulecsi":
                appIds = PayRollActGrpHelper.getAppIds(SWCConstants.BUSINESSTYPE_CSI);
                break;
            case "hpdi_collaruletax":
                appIds = PayRollActGrpHelper.getAppIds(SWCConstants.BUSINESSTYPE_TAX);
                break;
            default:
                break;
        }
        // An unknown entity id leaves the set empty, so no filter is added.
        if (!ObjectUtils.isEmpty(appIds)) {
            QFilter filter = new QFilter("bizapp.id", "in", appIds);
            event.addCustomQFilter(filter);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
    }

    /**
     * After a row is deleted the new-row button may need to reappear.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        refreshEntryButtonState();
    }


    /**
     * Shows the new-row button only while rows can still be added from the template.
     */
    private void refreshEntryButtonState() {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObject tplObject = dataEntity.getDynamicObject("payrollactgtpl");
        // With no template the button stays visible; the add operation then asks for one.
        if(tplObject == null) {
            getView().setVisible(Boolean.TRUE, new String[]{"bar-newentry"});
            return;
        }
        DynamicObjectCollection tplEntry = tplObject.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("entryentity");
        // Visible only while the template has more rows than the grid: 3 against 2 shows it, 3
        // against 3 hides it.
        getView().setVisible(tplEntry.size() > entry.size(), new String[]{"bar-newentry"});
    }

}
