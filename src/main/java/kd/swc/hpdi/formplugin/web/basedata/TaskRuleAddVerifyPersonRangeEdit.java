/*
 * Manages the verification-range entries of a task rule form. Each entry row can hold a rule: its
 * display text in verrangestr, its number in rulenumber, a JSON copy in rulejson and a link in
 * ruledesign. On load, afterBindData rebuilds these fields from the linked rule design. On copy or
 * change-create, each rule design is re-converted with a new id and the policy and rule links are
 * cleared. Clicking the range text opens the hpdi_verrange modal page, and its close callback
 * writes the returned rule into the current row. Before save-like operations the scene is checked,
 * a policy number is set, and the policy and rules are saved through TaskRuleHelper so the
 * returned ids can be written back.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.basedata.TaskRuleHelper;
import kd.swc.hpdi.common.entity.HRPolicyEntity;
import kd.swc.hpdi.common.entity.HrRuleDesignEntity;
import kd.swc.hpdi.common.entity.ResponseDTO;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 任务规则-核定人员范围设置
 */
public class TaskRuleAddVerifyPersonRangeEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {
    
    private static final Log LOGGER = LogFactory.getLog(TaskRuleAddVerifyPersonRangeEdit.class);
    
    /**
     * Callback id of the scene-change confirmation; confirmCallBack compares it without regard to
     * case and sends the answer to onSceneChangedCallback.
     */
    public static final String CONFIRM_CALLBACK_SCENE_CHANGED = "CONFIRM_CALLBACK_SCENE_CHANGED";
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The button listener on the range text lets click() open the design page, and the F7
        // listener on scene lets beforeF7Select limit which scenes can be picked.
        TextEdit ruleDesign = this.getView().getControl("verrangestr");
        ruleDesign.addButtonClickListener(this);
        
        BasedataEdit sceneEdit = this.getView().getControl("scene");
        sceneEdit.addBeforeF7SelectListener(this);
    }
    
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // Has an effect only when the view was opened with the iscopy custom parameter set to
        // true.
        initDataFromCopy();
    }
    
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }
    
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initDataValue();
    }
    
    /**
     * For a copied record, detaches the rows from the source policy and rule designs. Each linked
     * design is converted into an entity with a new id. Its number, JSON and formatted conditions
     * go into the row so the rule can be created again when the record is saved.
     */
    private void initDataFromCopy() {
        Boolean isCopy = (Boolean) this.getView().getFormShowParameter().getCustomParam("iscopy");
        if (isCopy != null && isCopy) {
            // 编码置空
            this.getModel().setValue("policy", null);
            this.getModel().setValue("policynumber", null);
            
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity()
                .getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                return;
            }
            
            for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                DynamicObject dynamicObject = dynamicObjectCollection.get(i);
                DynamicObject ruleDesign = dynamicObject.getDynamicObject("ruledesign");
                if (ruleDesign != null) {
                    HrRuleDesignEntity hrRuleDesignEntity = TaskRuleHelper.convertHrRuleDesignWithNewId(ruleDesign);
                    hrRuleDesignEntity.setRuleName(hrRuleDesignEntity.getRuleNumber());
                    
                    // 规则id置空
                    this.getModel().setValue("ruledesign", null, i);
                    
                    // verrangestr is written before rulenumber and rulejson. If the formatted text
                    // is empty while the row held text, onVerifyPersonRangePropertyChanged clears
                    // the row's rule fields, and the two writes that follow then put the number
                    // and JSON back.
                    this.getModel().setValue("verrangestr",
                        TaskRuleHelper.formatRuleConditionInfo(hrRuleDesignEntity.getFilterCondition()), i);
                    this.getModel().setValue("rulenumber", hrRuleDesignEntity.getRuleNumber(), i);
                    this.getModel().setValue("rulejson", TaskRuleHelper.toJsonString(hrRuleDesignEntity),
                        i);
                }
            }
        }
    }
    
    /**
     * Fills the display-only row fields from each row's linked rule design after binding. The
     * writes run between beginInit and endInit so they raise no property-change events. Afterwards
     * the entry grid is refreshed and the changed flag is reset, so opening a saved rule does not
     * by itself mark the form as modified.
     */
    private void initDataValue() {
        IDataModel model = this.getView().getModel();
        DynamicObjectCollection dynamicObjectCollection =
            this.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return;
        }
        
        model.beginInit();
        for (int i = 0; i < dynamicObjectCollection.size(); i++) {
            DynamicObject dynamicObject = dynamicObjectCollection.get(i);
            
            // Editability is applied before the empty-number check, so rows without a rule also
            // get verrangestr enabled or disabled from their ismanualverify value.
            this.getView().setEnable(dynamicObject.getBoolean("ismanualverify"), i,
                "verrangestr");
            
            String ruleNumber = dynamicObject.getString("ruledesign.number");
            if (SWCStringUtils.isEmpty(ruleNumber)) {
                continue;
            }
            
            model.setValue("rulenumber", ruleNumber, i);
            
            DynamicObject ruleDesign = dynamicObject.getDynamicObject("ruledesign");
            model.setValue("verrangestr",
                TaskRuleHelper.formatRuleConditionInfo(ruleDesign.getString("conditions")), i);
            // Unlike the copy and change paths, this uses convertHrRuleDesignEntity rather than
            // the new-id conversion.
            HrRuleDesignEntity hrRuleDesignEntity = TaskRuleHelper.convertHrRuleDesignEntity(ruleDesign);
            
            model.setValue("rulejson", TaskRuleHelper.toJsonString(hrRuleDesignEntity), i);
        }
        model.endInit();
        this.getView().updateView("entryentity");
        this.getModel().setDataChanged(false);
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        super.propertyChanged(event);
        IDataEntityProperty property = event.getProperty();
        // Routes by field name; changes to other fields go to the default branch and do nothing
        // here.
        switch (property.getName()) {
            case "verrangestr":
                // 核定人员范围
                onVerifyPersonRangePropertyChanged(event);
                break;
            case "ismanualverify":
                // 逐个核定
                onIsManualVerifyPropertyChanged(event);
                break;
            case "scene":
                // 切换场景
                onScenePropertyChanged(event);
                break;
            default:
                break;
        
        }
    }
    
    /**
     * 切换场景 清空政策 清空分录
     */
    private void onScenePropertyChanged(PropertyChangedArgs event) {
        // Only the first change entry is read. A first selection, where the old value is null,
        // goes through without a prompt. Otherwise the new scene is already in the model while the
        // user is asked to confirm. The old scene id travels as the confirm's custom value, e.g.
        // id 123 becomes "123", so that Cancel can restore it.
        ChangeData changeSet = event.getChangeSet()[0];
        DynamicObject oldValue = (DynamicObject) changeSet.getOldValue();
        if (oldValue == null) {
            return;
        }
        
        this.getView().showConfirm(
            ResManager.loadKDString("清空“场景”，将清空“核定人员范围配置”，是否继续？",
                "TaskRuleAddVerifyPersonRangeEdit_1", "swc-hpdi-formplugin"),
            null, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
            new ConfirmCallBackListener(CONFIRM_CALLBACK_SCENE_CHANGED, this), null, String.valueOf(oldValue.getLong("id")));
    }
    
    /**
     * 取消逐个核定时清空规则字段值，
     * 并按逐个核定设置核定人员范围是否可编辑
     */
    private void onIsManualVerifyPropertyChanged(PropertyChangedArgs event) {
        // When the flag is unticked, the row's rule number, range text, rule design and JSON are
        // cleared before the range field's editable state is set from the new value.
        ChangeData changeSet = event.getChangeSet()[0];
        Boolean newValue = (Boolean) changeSet.getNewValue();
        int entryCurrentRowIndex = changeSet.getRowIndex();
        if (!newValue) {
            // 清空规则字段
            clearRuleFieldData(entryCurrentRowIndex);
        }
        
        // 字段禁用
        this.getView().setEnable(newValue, entryCurrentRowIndex, "verrangestr");
        
        // After the changed row is handled, verrangestr editability is set again for every row
        // from that row's own ismanualverify value; rowIndex counts rows in entry order.
        DynamicObjectCollection entryentitys = this.getModel().getEntryEntity("entryentity");
        int rowIndex = 0;
        for (DynamicObject entry : entryentitys) {
            Boolean isManualVerify = entry.getBoolean("ismanualverify");
            this.getView().setEnable(isManualVerify, rowIndex++, "verrangestr");
        }
        
    }
    
    /**
     * 清空政策和规则分录数据
     */
    private void clearPolicyAndRuleData() {
        // Clears the header policy link and policy number, then the rule fields of each row; the
        // rows themselves stay in the entry. Called only when the user confirms a scene change.
        IDataModel model = this.getModel();
        model.setValue("policy", null);
        model.setValue("policynumber", null);
        int entryRowCount = this.getModel().getEntryRowCount("entryentity");
        for (int i = 0; i < entryRowCount; i++) {
            clearRuleFieldData(i);
        }
    }
    
    /**
     * 核定人员范围(verrangestr)为空清空规则字段值
     */
    private void onVerifyPersonRangePropertyChanged(PropertyChangedArgs event) {
        // Clears rule fields only when the text goes from non-empty to empty, e.g. the user
        // erasing the range. Changes from empty to empty, or to new text, leave rulenumber,
        // ruledesign and rulejson as they are.
        ChangeData changeSet = event.getChangeSet()[0];
        String newValue = (String) changeSet.getNewValue();
        String oldValue = (String) changeSet.getOldValue();
        if (SWCStringUtils.isEmpty(newValue) && SWCStringUtils.isNotEmpty(oldValue)) {
            clearRuleFieldData(changeSet.getRowIndex());
        }
        
    }
    
    /**
     * 清空规则字段值
     */
    private void clearRuleFieldData(int entryCurrentRowIndex) {
        // Resets the four row fields that together describe one rule: its number, display text,
        // linked design and JSON copy.
        this.getModel().setValue("rulenumber", null, entryCurrentRowIndex);
        this.getModel().setValue("verrangestr", null, entryCurrentRowIndex);
        this.getModel().setValue("ruledesign", null, entryCurrentRowIndex);
        this.getModel().setValue("rulejson", null, entryCurrentRowIndex);
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Has an effect only when the view was opened with the isChange custom parameter set to
        // true.
        initHisChangeData();
    }
    
    /**
     * For a change-created record, does the same detaching as initDataFromCopy: clears the policy,
     * re-converts each row's rule design with a new id, and rewrites the number, JSON and range
     * text. Here verrangestr is written last.
     */
    private void initHisChangeData() {
        Boolean isChange = (Boolean) this.getView().getFormShowParameter().getCustomParam("isChange");
        if (isChange != null && isChange) {
            // 政策编码置空
            this.getModel().setValue("policy", null);
            this.getModel().setValue("policynumber", null);
            
            DynamicObjectCollection dynamicObjectCollection =
                this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                return;
            }
            
            for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                DynamicObject dynamicObject = dynamicObjectCollection.get(i);
                DynamicObject ruleDesign = dynamicObject.getDynamicObject("ruledesign");
                if (ruleDesign != null) {
                    HrRuleDesignEntity hrRuleDesignEntity = TaskRuleHelper.convertHrRuleDesignWithNewId(ruleDesign);
                    hrRuleDesignEntity.setRuleName(hrRuleDesignEntity.getRuleNumber());
                    // 规则id置空
                    this.getModel().setValue("ruledesign", null, i);
                    this.getModel().setValue("rulenumber", hrRuleDesignEntity.getRuleNumber(), i);
                    this.getModel().setValue("rulejson", TaskRuleHelper.toJsonString(hrRuleDesignEntity),
                        i);
                    this.getModel().setValue("verrangestr",
                        TaskRuleHelper.formatRuleConditionInfo(hrRuleDesignEntity.getFilterCondition()), i);
                }
            }
            
        }
    }
    
    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
    
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        // Five operation keys share the pre-save step. changesave is handled here but is not in
        // afterDoOperation's refresh list.
        switch (operateKey) {
            case "save":
            case "submit":
            case "audit":
            case "auditconfirmchange":
            case "changesave":
                onBeforeSaveOperation(args);
                break;
            default:
                break;
        }
    }
    
    /**
     * If any row has rule JSON while no scene is chosen, the operation stops with a tip; scene.id
     * reads 0 when scene is empty. Otherwise the policy number is assigned first, so the entity
     * passed to getExePreRulePolicy already holds policynumber, and then the policy and rules are
     * saved.
     */
    private void onBeforeSaveOperation(BeforeDoOperationEventArgs args) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        
        long sceneId = dataEntity.getLong("scene.id");
    
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (!CollectionUtils.isEmpty(entryEntity)) {
            
            for (DynamicObject entry : entryEntity) {
                String ruleJson = entry.getString("rulejson");
                if (SWCStringUtils.isNotEmpty(ruleJson) && sceneId == 0L) {
                    this.getView()
                        .showTipNotification(
                            ResManager.loadKDString("已设置核定人员范围，“场景”不可为空。",
                                "TaskRuleAddVerifyPersonRangeEdit_3", "swc-hpdi-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }
        }
    
        // 政策编号
        initPolicyNumber();
        // 后台新增政策和规则
        addRuleEnginData(args);
    }
    
    /**
     * Builds one policy from the entity. A null policy means there is nothing to save, and the
     * operation goes on. The policy is sent as a one-element batch. A failed response or an empty
     * result map shows a general error and cancels the operation.
     */
    private void addRuleEnginData(BeforeDoOperationEventArgs args) {
        
        DynamicObject entity = this.getModel().getDataEntity();
    
        HRPolicyEntity policy = TaskRuleHelper.getExePreRulePolicy(entity);
        if (policy == null) {
            return;
        }
        ResponseDTO<Map<String, Long>> mapResponseDTO = TaskRuleHelper.batchInsertOrUpdateHrPolicy(
            Collections.singletonList(policy));
    
        Map<String, Long> result = mapResponseDTO.getResult();
        if (!mapResponseDTO.isSuccess() || CollectionUtils.isEmpty(result)) {
            this.getView().showErrorNotification(ResManager.loadKDString("操作出现错误，请联系系统管理员。",
                "TaskRuleAddVerifyPersonRangeEdit_0", "swc-hpdi-formplugin"));
            args.setCancel(true);
            return;
        }
    
        // The result map is keyed by policy number. If the number is absent, policyId is null and
        // the policy field is cleared.
        Long policyId = result.get(policy.getNumber());
        this.getModel().setValue("policy", policyId);
    
        DynamicObjectCollection dynamicObjectCollection =
            entity.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return;
        }
    
        // Each row with a rule number gets its ruledesign id from this map. Rows without a number
        // are skipped, and a number missing from the map sets ruledesign to null.
        Map<String, Long> ruleIdMap = TaskRuleHelper.getRuleNumberIdMap(this.getModel().getDataEntity());
        for (int i = 0; i < dynamicObjectCollection.size(); i++) {
            DynamicObject dynamicObject = dynamicObjectCollection.get(i);
            String ruleNumberStr = dynamicObject.getString("rulenumber");
            if (SWCStringUtils.isEmpty(ruleNumberStr)) {
                continue;
            }
            this.getModel().setValue("ruledesign", ruleIdMap.get(ruleNumberStr), i);
        }
        
    }
    
    /**
     * Reuses the number of the policy already linked. A new number is made only when none is
     * linked, as in new records or in copied or change-created records whose policy was cleared.
     * The changed flag is reset afterwards so that this assigned value alone does not count as a
     * user edit.
     */
    private void initPolicyNumber() {
        String policyNumber = this.getModel().getDataEntity().getString("policy.number");
        if (SWCStringUtils.isEmpty(policyNumber)) {
            policyNumber = TaskRuleHelper.newPolicyNumber();
        }
        
        this.getModel().setValue("policynumber", policyNumber);
        this.getModel().setDataChanged(false);
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "save":
            case "submit":
            case "audit":
            case "auditconfirmchange":
                // After a successful save, submit, audit or auditconfirmchange, refresh reloads
                // the record, which runs afterBindData again and rebuilds the row display fields.
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    this.getView().invokeOperation("refresh");
                }
                break;
            default:
                break;
        }
    }
    
    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
    }
    
    @Override
    public void click(EventObject e) {
        super.click(e);
        Control source = (Control) e.getSource();
        String key = source.getKey();
        // 核定人员范围
        if ("verrangestr".equals(key)) {
            showExeVerifyRangeDesignPage();
        }
    }
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if (CONFIRM_CALLBACK_SCENE_CHANGED.equalsIgnoreCase(callBackId)) {
            onSceneChangedCallback(event);
        }
    
    }
    
    
    /**
     * On Yes, the policy and every row's rule fields are cleared and the new scene stays. On
     * Cancel, the old scene id is written back between beginInit and endInit, so the restore
     * raises no new scene change and no second prompt. A blank value or the literal string "null"
     * sets scene to null. Any other result does nothing.
     */
    private void onSceneChangedCallback(MessageBoxClosedEvent event) {
        String oldValue = event.getCustomVaule();
        MessageBoxResult result = event.getResult();
        if (MessageBoxResult.Yes.equals(result)) {
            // 1.清空政策和规则
            clearPolicyAndRuleData();
        }
    
        if (MessageBoxResult.Cancel.equals(result)) {
            // 2.恢复场景值
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.beginInit();
        
            model.setValue("scene", SWCStringUtils.isNotEmpty(oldValue)
                && !"null".equalsIgnoreCase(oldValue) ? oldValue : null);
            model.endInit();
            this.getView().updateView("scene");
        }
    }

    /**
     * 逐个核定-核定人员范围 TEXT字段单击响应事件
     */
    private void showExeVerifyRangeDesignPage() {
        // A scene is required because its id is passed to the design page. Opens hpdi_verrange as
        // a modal in the current view's status. It passes the scene id and the current row's
        // rulejson under RULE_DESIGN_DATA; a row without a rule passes null. The result returns
        // through closedCallBack with action id CALLBACK_VERIFY_RANGE.
        DynamicObject sceneObject = this.getModel().getDataEntity().getDynamicObject("scene");
        if (sceneObject == null) {
            this.getView()
                .showTipNotification(
                    ResManager.loadKDString("请先选择“场景”。",
                    "TaskRuleAddVerifyPersonRangeEdit_2", "swc-hpdi-formplugin"));
            return;
        }
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId("hpdi_verrange");
        StyleCss inlineStyleCss = new StyleCss();
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        billShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        billShowParameter.setStatus(this.getView().getFormShowParameter().getStatus());
        billShowParameter.setCloseCallBack(new CloseCallBack(this, "CALLBACK_VERIFY_RANGE"));
        // 场景id
        billShowParameter.setCustomParam("sceneId",
            String.valueOf(this.getModel().getDataEntity().getString("scene.id")));
        // 传递当前行规则数据
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        billShowParameter.setCustomParam("RULE_DESIGN_DATA",
            this.getModel().getValue("rulejson", entryCurrentRowIndex));
        
        this.getView().showForm(billShowParameter);
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // 核定人员范围回调
        if ("CALLBACK_VERIFY_RANGE".equalsIgnoreCase(actionId)) {
            verifyRangeCallBack(closedCallBackEvent);
        }
    }
    
    /**
     * 核定人员范围回调
     * @param closedCallBackEvent 回调事件
     */
    private void verifyRangeCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // A null return leaves the row unchanged. The target row is read again here as the current
        // row at close time rather than stored when the page was opened. ruledesign is not
        // touched; on save, addRuleEnginData resolves the new rule number to an id.
        HrRuleDesignEntity returnData = (HrRuleDesignEntity) closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        
        // 规则编号
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        this.getModel().setValue("rulenumber", returnData.getRuleNumber(), entryCurrentRowIndex);
        // 规则底层对象数据
        this.getModel().setValue("rulejson", TaskRuleHelper.toJsonString(returnData), entryCurrentRowIndex);
    
        // The filter condition is formatted into readable range text the same way as in the load,
        // copy and change paths.
        this.getModel().setValue("verrangestr",
            TaskRuleHelper.formatRuleConditionInfo(returnData.getFilterCondition()), entryCurrentRowIndex);
    }
    
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        // Limits the scene picker to two fixed business app ids with a QFilter on bizappid.id, and
        // gives the picker the same ids as a custom parameter.
        if ("scene".equalsIgnoreCase(name)) {
            // 场景只允许选择指定应用下的数据
            List<String> appIds = Arrays.asList("/UHMBBGZQ65X",
                "0NXW1VOPH+QV");
            event.addCustomQFilter(new QFilter("bizappid.id", "in", appIds));
            // 将应用范围传给F7页面
            FormShowParameter formShowParameter = event.getFormShowParameter();
            // Joins the ids into a JSON-style array string; for example, ids a and b give
            // ["a","b"].
            formShowParameter.setCustomParam("bizappids",
                appIds.stream().collect(Collectors.joining("\",\"", "[\"", "\"]")));
        }
    }
}
