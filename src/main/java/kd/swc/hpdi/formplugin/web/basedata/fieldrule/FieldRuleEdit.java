/*
 * Drives the edit form for a field rule, where the user picks a collaboration activity
 * ("payrollact"), a scene and a trigger field, then builds a policy. The policy is a list of rules
 * in "entryrulelist" plus an optional default result shown in the "defaultresultap" control.
 * Changing the activity, scene or field while rules exist first asks for confirmation; the old
 * value waits in the page cache and confirmCallBack either clears the policy or puts that value
 * back. On save or submit, beforeDoOperation can first ask about updating citing data and
 * re-invoke the operation with "confirmUpdate" set to "1". It then validates and saves the policy
 * and passes any cached "oldPolicyId" in the operation option.
 */
package kd.swc.hpdi.formplugin.web.basedata.fieldrule;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.hr.ruleengine.controls.DefaultResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.swc.hpdi.business.cloudcolla.PayRollActGrpHelper;
import kd.swc.hpdi.business.cloudcolla.ResultControlHelper;
import kd.swc.hpdi.business.cloudcolla.fieldrule.FieldRuleHelper;
import kd.swc.hpdi.business.cloudcolla.fieldrule.PolicyHelper;
import kd.swc.hpdi.common.constants.PayRollActGrpConstants;
import kd.swc.hpdi.common.entity.HRPolicyEntity;
import kd.swc.hpdi.common.entity.HrRuleDesignEntity;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as the form plugin and also as the F7 listener for "scene" and the hyperlink listener for
 * the rule grid, so the platform calls back into this same instance for all three.
 */
public class FieldRuleEdit extends AbstractFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener, PayRollActGrpConstants {

    private static final Log LOGGER = LogFactory.getLog(FieldRuleEdit.class);

    //缓存key
    public static final String CACHE_CHANGED_DATA_PAYROLLACT = "CACHE_CHANGED_DATA_PAYROLLACT";
    /**
     * Page-cache keys holding the value a field had before a change that needs confirmation, read
     * back in changedConfirmCallback when the user cancels; the scene and activity keys hold the
     * old record id as a string.
     */
    public static final String CACHE_CHANGED_DATA_SCENE = "CACHE_CHANGED_DATA_SCENE";
    /**
     * Used both alone, for the old "showfieldname" text, and as the prefix of the per-key trigger
     * field cache entries written by cacheTriggerFieldInfo.
     */
    public static final String CACHE_CHANGED_DATA_SHOWFIELDNAME = "CACHE_CHANGED_DATA_SHOWFIELDNAME";
    /** The fields of the chosen trigger field that a cancelled field change puts back. */
    private static final List<String> TRIGGER_FIELD_KEYS = Arrays.asList("triggercolla", "entrytype", "fieldkey", "fieldname");
    /**
     * Confirm dialog ids; confirmCallBack matches them by the same constants, so each id only has
     * to match the listener created with it.
     */
    public static final String CONFIRM_CALLBACK_CHANGED_PAYROLLACT = "CONFIRM_CALLBACK_CHANGED_PAYROLLACT";
    public static final String CONFIRM_CALLBACK_CHANGED_SCENE = "CONFIRM_CALLBACK_CHANGED_SCENE";
    public static final String CONFIRM_CALLBACK_CHANGED_SHOWFIELDNAME = "CONFIRM_CALLBACK_CHANGED_SHOWFIELDNAME ";
    /**
     * Close-callback id for the trigger-field F7; closedCallBack reads its returned map of field
     * details.
     */
    public static final String CALLBACK_SELECTFIELDKEY = "CALLBACK_SELECTFIELDKEY";

    @Override
    public void registerListener(EventObject eventObject) {
        // Wires the scene F7 filter, the rule toolbar, the rule-number hyperlink in the grid and
        // the click on "showfieldname", which opens the field picker instead of accepting typed
        // input.
        super.registerListener(eventObject);

        // 场景过滤 需要控制勾选检验
        BasedataEdit scene = this.getView().getControl("scene");
        scene.addBeforeF7SelectListener(this);

        //添加工具条点击事件
        this.addItemClickListeners("ruletoolbar");
        //添加超链接点击事件
        EntryGrid entryGrid = this.getView().getControl("entryrulelist");
        entryGrid.addHyperClickListener(this);

        this.addClickListeners("showfieldname");
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Runs before binding so that a record whose stored "fieldname" is set but whose
        // "showfieldname" is empty displays the name on first render.
        initFieldName();
    }

    // 初始化字段编码和字段名称
    private void initFieldName() {
        FieldEdit fieldEdit = this.getView().getControl("showfieldname");
        // The field is mandatory here at runtime, whatever the form design says.
        fieldEdit.setMustInput(true);
        // 字段编码和字段名称
        IDataModel model = this.getModel();
        DynamicObject fieldRuleDyn = (DynamicObject) model.getDataEntity();
        String fieldName = fieldRuleDyn.getString("fieldname");
        String showFieldName = fieldRuleDyn.getString("showfieldname");
        if (StringUtils.isEmpty(showFieldName) && !StringUtils.isEmpty(fieldName)) {
            // 没有值，字段详情集合有值，触发字段编码的值修改
            model.beginInit();
            model.setValue("showfieldname", fieldName);
            model.endInit();
            return;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Applies the enabled/disabled state and loads the saved policy only after data is bound,
        // because initPolicyPage reads the bound entity.
        this.initPolicyPage();
    }

    @Override
    public void click(EventObject evt) {
        // Only "showfieldname" is registered for clicks, so that is the one key handled.
        Control control = (Control) evt.getSource();
        String operateKey = control.getKey();

        if (SWCStringUtils.equals("showfieldname", operateKey)) {
            // 显示字段弹窗
            this.showTriggerFieldsF7();
        }
    }

    /**
     * 工具条添加规则
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // "baraddrule" opens the rule designer with a null row, meaning a new rule;
        // "btndeleterule" removes the selected grid rows.
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "baraddrule":
                this.showRuleDesignPage(null);
                break;
            case "btndeleterule":
                deleteRuleEntry();
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Only the scene F7 gets a filter; any other property passes through unchanged.
        String fieldKey = event.getProperty().getName();
        switch (fieldKey) {
            case "scene":
                this.onBeforeSceneSelected(event);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        String fieldKey = event.getProperty().getName();
        // Only the first change set is read, so each handler sees the old value of the first
        // changed row or field. The three confirm-driven handlers need that old value to restore
        // it on cancel.
        ChangeData changeSet = event.getChangeSet()[0];
        // 获取原始值
        Object oldValue = changeSet.getOldValue();
        switch (fieldKey) {
            case "payrollact":
                this.payrollActPropertyChanged((DynamicObject) oldValue);
                break;
            case "scene":
                this.scenePropertyChanged((DynamicObject) oldValue);
                break;
            case "showfieldname":
                this.fieldKeyPropertyChanged((String) oldValue);
                break;
            case "retrundefault":
                // 是否开启默认返回值，改变时触发
                boolean isOpen = (boolean) event.getChangeSet()[0].getNewValue();
                String controlValue = PolicyHelper.buildDefaultResultValue(getModel().getDataEntity());
                updateReturnDefaultValue(isOpen, controlValue);
                break;
            case "ruledate":
                Object newDate = event.getChangeSet()[0].getNewValue();
                // The date is pushed into the control and the field is then set back to null. That
                // null assignment fires this case again, and the instanceof check makes the second
                // pass do nothing.
                if (newDate instanceof Date) {
                    DefaultResult control = getDefaultResultControl();
                    PolicyHelper.updateRuleDate(getView(), (Date) newDate, control);
                    getModel().setValue("ruledate", null);
                }
                break;
            case "ctrlstrategy":
                // 控制策略变更后，更新默认控制值的过滤条件
                DefaultResult defaultResultControl = getDefaultResultControl();
                if (defaultResultControl != null) {
                    String filterStr = PolicyHelper.buildDefaultResultValue(getModel().getDataEntity());
                    defaultResultControl.setValueAndUpdateControl(filterStr);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        int row = evt.getRowIndex();
        // Only the rule-number column opens the designer, for that row; the result comes back
        // through the "CALLBACK_ADD_RULE" close callback.
        if (HRStringUtils.equals(fieldName, "rulenumber")) {
            //规则编码,显示规则详情
            this.showRuleDesignPage(row);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);

        FormOperate formOperate = (FormOperate) event.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "save":
            case "submit":
                //更新引用字段规则页面的策略
                if (needConfirm(formOperate)) {
                    // 如果需要用户确认是否更新引用数据；那么分发不需等待保存操作进行更新
                    event.setCancel(true);
                    return;
                }
                // A failed policy validation or save cancels the form operation, so the field rule
                // is never stored with a policy that did not save.
                if (!event.isCancel() && !this.beforeSaveOperation(operateKey)) {
                    event.setCancel(true);
                    return;
                }
                // 将原策略id放入缓存，用于分发更新使用
                Long oldPolicyId = 0L;
                String oldPolicyIdStr = this.getView().getPageCache().get("oldPolicyId");
                if (!StringUtils.isEmpty(oldPolicyIdStr)) {
                    oldPolicyId = Long.parseLong(oldPolicyIdStr);
                }
                formOperate.getOption().setVariableValue("oldPolicyId", String.valueOf(oldPolicyId));
                break;
        }
    }

    /**
     * Returns true only when it showed a confirm dialog. It returns false when the option already
     * says "1" (the default is "0") or when FieldRuleHelper.validCiteInfo finds nothing to report.
     */
    private boolean needConfirm(FormOperate formOperate) {
        // 是否用户确认更新
        String confirmUpdate = formOperate.getOption().getVariableValue("confirmUpdate", "0");
        if(StringUtils.equals("1", confirmUpdate)){
            // 用户确认更新
            return false;
        }
        // 校验引用信息，获取需提示用户的信息
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String msg = FieldRuleHelper.validCiteInfo(dataEntity);
        if (StringUtils.isEmpty(msg)) {
            return false;
        }
        // 需要提示用户确认
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirmUpdate"));
        // The operation key is kept in the page cache so confirmCallBack can re-invoke the same
        // save or submit.
        this.getPageCache().put("formOperate", formOperate.getOperateKey());
        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        FormOperate formOperate = (FormOperate) event.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "save":
            case "submit":
                OperationResult operationResult = event.getOperationResult();
                // The cached old policy id is dropped only on success, so a failed save still
                // carries it to the next attempt.
                if (operationResult.isSuccess()) {
                    this.getView().updateView();
                    this.getView().getPageCache().remove("oldPolicyId");
                }
                break;
            case "unsubmit":
            case "unaudit":
                // 反提交 反审核后，需要重新显示页面数据
                this.getView().updateView();
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // The three field-change dialogs share changedConfirmCallback, each with its field key and
        // cache key. "confirmUpdate" replays the pending save or submit.
        switch (event.getCallBackId()) {
            case CONFIRM_CALLBACK_CHANGED_PAYROLLACT:
                this.changedConfirmCallback(event, "payrollact", CACHE_CHANGED_DATA_PAYROLLACT);
                break;
            case CONFIRM_CALLBACK_CHANGED_SCENE:
                this.changedConfirmCallback(event, "scene", CACHE_CHANGED_DATA_SCENE);
                break;
            case CONFIRM_CALLBACK_CHANGED_SHOWFIELDNAME:
                this.changedConfirmCallback(event, "showfieldname", CACHE_CHANGED_DATA_SHOWFIELDNAME);
                break;
            case "confirmUpdate":
                String formOperate = this.getPageCache().get("formOperate");
                // The stored operation key is removed whatever the answer, so a later dialog
                // cannot replay a stale operation.
                this.getPageCache().remove("formOperate");
                if (MessageBoxResult.Yes.equals(event.getResult())) {
                    // 调用保存操作
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("confirmUpdate", "1");
                    this.getView().invokeOperation(formOperate, operateOption);
                }
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);

        String actionId = event.getActionId();
        Object returnData = event.getReturnData();

        switch (actionId) {
            case CALLBACK_SELECTFIELDKEY:
                if (returnData != null) {
                    //赋值字段key和字段名称
                    Map<String, Object> keyInfo = (Map<String, Object>) returnData;
                    IDataModel model = this.getModel();
                    // The current trigger-field values must be cached before they are overwritten,
                    // so that cancelling the confirm raised by the "showfieldname" change can
                    // restore them.
                    this.cacheTriggerFieldInfo();
                    model.setValue("triggercolla", keyInfo.get("triggercolla"));
                    model.setValue("entrytype", keyInfo.get("entrytype"));
                    model.setValue("fieldkey", keyInfo.get("fieldkey"));
                    // Setting "showfieldname" outside beginInit fires propertyChanged, which may
                    // ask for confirmation or reset the policy page through
                    // fieldKeyPropertyChanged.
                    model.setValue("showfieldname", keyInfo.get("fieldname"));
                    model.setValue("fieldname", keyInfo.get("fieldname"));

                    this.getView().updateView("showfieldname");
                    this.getView().updateView("triggercolla");
                }
                break;
            case "CALLBACK_ADD_RULE":
                //返回添加规则但未设置则不作处理
                if (returnData instanceof HrRuleDesignEntity && !StringUtils.isEmpty(((HrRuleDesignEntity) returnData).getRuleNumber())) {
                    HrRuleDesignEntity rule = (HrRuleDesignEntity) returnData;
                    // An existing row with the same number is overwritten in place; otherwise a
                    // row is appended. With rows R1 and R2, a returned R2 writes to index 1, and
                    // R3 creates index 2.
                    Integer index = isRuleNumberExist(rule.getRuleNumber());
                    IDataModel dataModel = getModel();
                    if (index < 0) {
                        //规则列表中不存在新增的规则则添加到最后一行
                        index = dataModel.createNewEntryRow("entryrulelist");
                    }

                    //初始化entryrowentity的。只有在add，view模式的时候才正常有用。edit模式不起作用。
                    dataModel.setValue("rulenumber", rule.getRuleNumber(), index);
                    dataModel.setValue("rulename", rule.getRuleName(), index);
                    dataModel.setValue("filtercondition", rule.getFilterCondition(), index);
                    dataModel.setValue("filterconditionstr", PayRollActGrpHelper.formatRuleConditionInfo(rule.getFilterCondition()), index);
                    dataModel.setValue("filterresult", rule.getFilterResult(), index);
                    dataModel.setValue("filterresultstr", PayRollActGrpHelper.formatRuleResultInfo(rule.getFilterResult()), index);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 初始化终审规则设置页面
     */
    private void initPolicyPage() {
        DynamicObject fieldRuleDyn = (DynamicObject) this.getModel().getDataEntity(true);
        String status = fieldRuleDyn.getString("status");
        DynamicObject policy = fieldRuleDyn.getDynamicObject("policy");
        if (!StringUtils.equals("A", status)) {
            //引用态策略设置不可以点击
            this.setCanEditPolicyInfo(Boolean.FALSE);
            updatePolicyRuleInfo(PayRollActGrpHelper.convertBrmPolicyDynamicToHrPolicy(policy));
            getDefaultResultControl().setPageState("view");
        } else if (!FieldRuleHelper.isCanEditFieldRule(fieldRuleDyn)) {
            // 修改后的policyid与原始的policyid不一致时，不可以编辑
            this.setCanEditPolicyInfo(Boolean.FALSE);
            setEmptyPolicyInfo();
        } else {
            this.setCanEditPolicyInfo(Boolean.TRUE);
            if (policy != null) {
                updatePolicyRuleInfo(PayRollActGrpHelper.convertBrmPolicyDynamicToHrPolicy(policy));
            }
        }
    }

    /**
     * 设置策略信息是否可编辑
     */
    private void setCanEditPolicyInfo(Boolean isCanEdit) {
        this.getView().setEnable(isCanEdit, "fieldruleset");
        this.getView().setVisible(isCanEdit, "ruletoolbar");
    }

    /**
     * 清除原来的终审内容
     */
    private void setEmptyPolicyInfo() {
        IDataModel model = this.getModel();
        DynamicObject fieldRuleDyn = (DynamicObject) model.getDataEntity();
        Long oldPolicyId = fieldRuleDyn.getLong("policy.id");
        if (oldPolicyId != null && oldPolicyId != 0L) {
            this.getView().getPageCache().put("oldPolicyId", String.valueOf(oldPolicyId));
        }
        model.setValue("policy", null);
        // 提示为无校验数据项
        DefaultResult defaultResultControl = getDefaultResultControl();
        model.deleteEntryData("entryrulelist");
        // 清空校验数据项，不重新设置值
        defaultResultControl.setValueAndUpdateControl(null);

        // 是否开启默认返回值
        model.setValue("retrundefault", Boolean.FALSE);
        this.getView().setVisible(Boolean.FALSE, "flexreturndefault");
    }

    /**
     * A null policy only logs and leaves the page as it was. Otherwise it rebuilds the rule rows
     * and the default result, adding the field filter to the stored results only when the default
     * result is enabled.
     */
    private void updatePolicyRuleInfo(HRPolicyEntity policyObject) {
        if (policyObject == null) {
            LOGGER.info("FieldRulePolicyEdit setUpdatePageValue policyObject is null");
            return;
        }
        initEntryRuleList(policyObject);
        Boolean isDefaultResult = policyObject.getIsDefaultResult();
        IDataModel model = this.getModel();
        if (isDefaultResult) {
            String controlValue = PolicyHelper.addFilterToResult(policyObject.getResults(), model.getDataEntity());
            updateReturnDefaultValue(isDefaultResult, controlValue);
        } else {
            updateReturnDefaultValue(isDefaultResult, null);
        }
        // The switch is set inside beginInit because updateReturnDefaultValue has already prepared
        // the control; letting propertyChanged fire would rebuild it a second time.
        model.beginInit();
        // 是否开启默认返回值
        model.setValue("retrundefault", isDefaultResult);
        model.endInit();
        this.getView().updateView("retrundefault");
    }

    /**
     * 初始化规则明细
     *
     * @param policy 终审方案
     */
    private void initEntryRuleList(HRPolicyEntity policy) {
        List<HrRuleDesignEntity> entryRuleList = policy.getEntryRuleList();
        AbstractFormDataModel dataModel = (AbstractFormDataModel) this.getModel();
        dataModel.deleteEntryData("entryrulelist");
        TableValueSetter setter = new TableValueSetter();
        for (int i = 0; i < entryRuleList.size(); i++) {
            HrRuleDesignEntity rule = entryRuleList.get(i);
            setter.set("filtercondition", rule.getFilterCondition(), i);
            setter.set("filterconditionstr", PayRollActGrpHelper.formatRuleConditionInfo(rule.getFilterCondition()), i);
            setter.set("filterresult", rule.getFilterResult(), i);
            setter.set("filterresultstr", PayRollActGrpHelper.formatRuleResultInfo(rule.getFilterResult()), i);
            setter.set("rulename", rule.getRuleName(), i);
            setter.set("rulenumber", rule.getRuleNumber(), i);
            setter.set("seq", rule.getRuleOrder(), i);
        }
        dataModel.batchCreateNewEntryRow("entryrulelist", setter);
    }

    // 保存之前校验策略内容，并自动保存终审策略和规则
    private boolean beforeSaveOperation(String operateKey) {
        // 表单设置的数据
        DynamicObject fieldRuleDyn = this.getModel().getDataEntity(true);
        String defaultValue = getDefaultResultValue();
        String msg = FieldRuleHelper.validPolicyEntity(fieldRuleDyn, defaultValue);
        if (!StringUtils.isEmpty(msg)) {
            getView().showTipNotification(msg);
            return false;
        }
        msg = FieldRuleHelper.savePolicyEntity(fieldRuleDyn, defaultValue, operateKey);
        if (!StringUtils.isEmpty(msg)) {
            getView().showTipNotification(msg);
            return false;
        }
        return true;
    }

    /**
     * 获取默认返回值
     *
     * @return java.lang.String
     */
    private String getDefaultResultValue() {
        DynamicObject fieldRuleDyn = this.getModel().getDataEntity();
        Boolean isDefaultResult = fieldRuleDyn.getBoolean("retrundefault");
        if (!isDefaultResult) {
            return null;
        }
        DefaultResult defaultResult = this.getControl("defaultresultap");
        String defaultValue = defaultResult.getValue();
        if (!PayRollActGrpHelper.isNullParamOfResult(defaultValue)) {
            return defaultValue;
        }
        return fieldRuleDyn.getString("policy.results");
    }

    // 显示协作活动触发字段弹窗
    private void showTriggerFieldsF7() {
        DynamicObject payrollActDyn = this.getModel().getDataEntity().getDynamicObject("payrollact");
        if (payrollActDyn == null) {
            this.getView().showMessage(ResManager.loadKDString("请先选择“协作活动”。", "FieldRuleEdit_0", "swc-hpdi-formplugin", new Object[0]));
            return;
        }
        DynamicObjectCollection triggerEntrys = payrollActDyn.getDynamicObjectCollection("entryentity");
        if (triggerEntrys == null || triggerEntrys.size() == 0) {
            this.getView().showMessage(ResManager.loadKDString("协作活动中无协作操作。", "FieldRuleEdit_1", "swc-hpdi-formplugin", new Object[0]));
            return;
        }
        List<Long> triggerCollaIds = (List) triggerEntrys.stream().map((obj) -> {
            return obj.getLong("triggercolla.id");
        }).collect(Collectors.toList());
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.setFormId("hpdi_triggerfieldsf7");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "CALLBACK_SELECTFIELDKEY"));
        formShowParameter.setCustomParam("triggerCollaIds", triggerCollaIds);
        this.getView().showForm(formShowParameter);
    }

    //监听字段key切换，切换后需要将相应的校验数据项进行清空
    private void fieldKeyPropertyChanged(String oldValue) {
        if (oldValue != null && FieldRuleHelper.isEditPolicyRule(this.getModel().getDataEntity(true))) {
            this.getView().getPageCache().put(CACHE_CHANGED_DATA_SHOWFIELDNAME, oldValue);
            this.getView().showConfirm(ResManager.loadKDString("切换字段后，将清空字段规则设置，是否继续？", "FieldRuleEdit_2", "swc-hpdi-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_CALLBACK_CHANGED_SHOWFIELDNAME, this));
            return;
        }
        // 字段变化，规则设置为终审
        this.initPolicyPage();
        clearFieldInfo(false);
    }

    /**
     * The cached old value is read and removed first, so it is consumed once whatever the answer.
     * Yes clears data for the given field; Cancel restores the old value. Any other result only
     * drops the cache entry.
     */
    private void changedConfirmCallback(MessageBoxClosedEvent event, String field, String cacheKey) {
        String oldValue = this.getView().getPageCache().get(cacheKey);
        this.getView().getPageCache().remove(cacheKey);
        MessageBoxResult result = event.getResult();
        if (MessageBoxResult.Yes.equals(result)) {
            switch (field) {
                case "payrollact":
                    this.clearFieldInfo(true);
                    break;
                case "scene":
                    this.setEmptyPolicyInfo();
                    // After clearing the policy for a new scene, editing stays locked if
                    // FieldRuleHelper.isCanEditFieldRule still forbids it.
                    if (!FieldRuleHelper.isCanEditFieldRule(this.getModel().getDataEntity())) {
                        this.setCanEditPolicyInfo(Boolean.FALSE);
                    }
                    break;
                case "showfieldname":
                    this.setEmptyPolicyInfo();
                    this.clearFieldInfo(false);
                    break;
            }
        }
        if (MessageBoxResult.Cancel.equals(result)) {
            resetFieldValue(field, oldValue);
            if ("showfieldname".equals(field)) {
                this.resetTriggerFieldInfo();
            }
        }
    }

    /**
     * With true it blanks "showfieldname" without firing events and clears the policy, so the
     * field name counts as empty. With false it checks the current name. When the name is empty,
     * the policy panel is disabled and the four trigger fields are nulled.
     */
    private void clearFieldInfo(boolean isClearFieldName) {
        String fieldName = null;
        IDataModel model = this.getModel();
        if (isClearFieldName) {
            // 清空字段编码
            model.beginInit();
            model.setValue("showfieldname", null);
            model.endInit();

            // 不用判断选择与未选择，内部会判断
            this.getView().updateView("showfieldname");
            // 字段变化，规则设置为终审
            this.setEmptyPolicyInfo();
        } else {
            fieldName = model.getDataEntity().getString("showfieldname");
        }

        if (StringUtils.isEmpty(fieldName)) {
            // 字段名称为空  ，清空协作操作子实体
            this.setCanEditPolicyInfo(Boolean.FALSE);
            model.setValue("triggercolla", null);
            model.setValue("entrytype", null);
            model.setValue("fieldkey", null);
            model.setValue("fieldname", null);
            this.getView().updateView("triggercolla");
        }
    }

    /**
     * Stores each trigger field as a string under the "CACHE_CHANGED_DATA_SHOWFIELDNAME_" prefix
     * plus the key, using the primary key for base data. A triggercolla with pk 1001 is stored as
     * "1001". A null value removes the entry, so a restore sets that field to null.
     */
    private void cacheTriggerFieldInfo() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        for (String key : TRIGGER_FIELD_KEYS) {
            Object value = dataEntity.get(key);
            String cacheKey = CACHE_CHANGED_DATA_SHOWFIELDNAME + "_" + key;
            if (value == null) {
                this.getView().getPageCache().remove(cacheKey);
            } else {
                this.getView().getPageCache().put(cacheKey,
                        String.valueOf(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
            }
        }
    }

    /**
     * Restores the four fields from the cache inside beginInit so no change handlers fire, and
     * removes each entry as it is read.
     */
    private void resetTriggerFieldInfo() {
        IDataModel model = this.getModel();
        model.beginInit();
        for (String key : TRIGGER_FIELD_KEYS) {
            String cacheKey = CACHE_CHANGED_DATA_SHOWFIELDNAME + "_" + key;
            model.setValue(key, this.getView().getPageCache().get(cacheKey));
            this.getView().getPageCache().remove(cacheKey);
        }
        model.endInit();
        this.getView().updateView("triggercolla");
    }

    // 取消后，保持原值
    private void resetFieldValue(String field, String oldValue) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        model.setValue(field, SWCStringUtils.isNotEmpty(oldValue) && !"null".equalsIgnoreCase(oldValue) ? oldValue : null);
        model.endInit();
        this.getView().updateView(field);
    }

    //监听协作活动字段切换，切换后需要将相应的校验数据项进行清空
    private void payrollActPropertyChanged(DynamicObject oldValue) {
        DynamicObject fieldRuleDyn = (DynamicObject) this.getModel().getDataEntity();
        String showFieldName = fieldRuleDyn.getString("showfieldname");
        if (oldValue != null && !StringUtils.isEmpty(showFieldName)) {
            this.getView().getPageCache().put("CACHE_CHANGED_DATA_PAYROLLACT", String.valueOf(oldValue.getLong("id")));
            this.getView().showConfirm(ResManager.loadKDString("切换“协作活动”后，将清空基本信息的“字段”和“字段规则设置”。是否继续？", "FieldRuleEdit_3", "swc-hpdi-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CONFIRM_CALLBACK_CHANGED_PAYROLLACT", this));
        }
    }

    //监听场景值切换，切换后需要将相应的校验数据项进行清空
    private void scenePropertyChanged(DynamicObject oldValue) {
        this.getModel().getDataEntity(true);
        if (oldValue != null && FieldRuleHelper.isEditPolicyRule(this.getModel().getDataEntity(true))) {
            this.getView().getPageCache().put(CACHE_CHANGED_DATA_SCENE, String.valueOf(oldValue.getLong("id")));
            this.getView().showConfirm(ResManager.loadKDString("切换“场景”后，字段规则设置将被清空。是否继续？", "FieldRuleEdit_4", "swc-hpdi-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CONFIRM_CALLBACK_CHANGED_SCENE", this));
            return;
        }
        // 场景变化，规则设置为终审
        this.initPolicyPage();
    }

    //场景id过滤
    private void onBeforeSceneSelected(BeforeF7SelectEvent event) {
        List<String> appIds = Arrays.asList("/UHMBBGZQ65X", "0NXW1VOPH+QV");
        event.addCustomQFilter(new QFilter("bizappid.id", "in", appIds));

        FormShowParameter formShowParameter = event.getFormShowParameter();
        // 添加自定义参数，动态修改过滤器
        formShowParameter.setCustomParam("bizappids", appIds.stream().collect(Collectors.joining("\",\"", "[\"", "\"]")));
    }

    /**
     * Points the control at the rule's scene and loads its filter from the scene id, the trigger
     * entity object id, the field key and a type. The type is "03" when "entrytype" is "2" and
     * "04" otherwise. When the switch is on, the control is editable only for status "A" and
     * receives the value; when it is off, the value is cleared. Visibility follows the switch.
     */
    private void updateReturnDefaultValue(boolean isOpen, String controlValue) {
        DynamicObject fieldRuleDyn = this.getModel().getDataEntity();
        DefaultResult defaultResult = getDefaultResultControl();
        // 默认返回值场景根据字段规则实时进行实时变化
        defaultResult.setScene(fieldRuleDyn.getString("scene.id"));

        DynamicObject dataEntity = this.getModel().getDataEntity();
        long sceneId = dataEntity.getLong("scene.id");
        String entityNumber = dataEntity.getString("triggercolla.entityobject.id");
        String fieldNumber = dataEntity.getString("fieldkey");
        String entryType = dataEntity.getString("entrytype");
        String type = "2".equalsIgnoreCase(entryType) ? "03" : "04";
        ResultControlHelper controlHelper = ResultControlHelper.getInstance();
        controlHelper.updateResultControlData(getView(), "defaultresultap", controlHelper.getFilterResult(sceneId, entityNumber, fieldNumber, type), controlHelper.getSchemeParamValue(sceneId), null, null);

        if (isOpen) {
            String status = this.getModel().getDataEntity().getString("status");
            if (StringUtils.equals(status, "A")) {
                defaultResult.setPageState("edit");
            } else {
                defaultResult.setPageState("view");
            }
            //是否开启默认返回值
            defaultResult.setValueAndUpdateControl(controlValue);
        } else {
            defaultResult.setValueAndUpdateControl(null);
        }

        this.getView().setVisible(isOpen, "flexreturndefault");
    }

    /**
     * 删除规则
     */
    private void deleteRuleEntry() {
        EntryGrid control = (EntryGrid) this.getControl("entryrulelist");
        int[] selectRows = control.getSelectRows();
        this.getView().getModel().deleteEntryRows("entryrulelist", selectRows);
    }

    /**
     * 显示规则设置页面
     *
     * @param row 行index
     */
    private void showRuleDesignPage(Integer row) {
        //获取规则编码规则
        String formId = "hpdi_ruledesignconfig";
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(formId, new HRBaseServiceHelper("hpdi_ruledesignconfig").generateEmptyDynamicObject(), null);
        if (codeRule == null) {
            this.getView().showTipNotification(ResManager.loadKDString("规则信息无可用的编码规则，请检查“编码规则配置”。", "FieldRuleEdit_5", "swc-hpdi-formplugin", new Object[0]));
            return;
        }
        DynamicObject fieldRuleDyn = this.getModel().getDataEntity(true);
        DynamicObject ruleEntryRowDyn = null;
        //edit模式下,添加数据缓存
        if (null != row) {
            ruleEntryRowDyn = this.getModel().getEntryRowEntity("entryrulelist", row);
        }

        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setCaption(ResManager.loadKDString("规则设置", "FieldRuleEdit_6", "swc-hpdi-formplugin", new Object[0]));
        billShowParameter.setCustomParams(getRuleDesignParaMap(fieldRuleDyn, ruleEntryRowDyn));
        billShowParameter.setFormId(formId);
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        String status = fieldRuleDyn.getString("status");
        if (!StringUtils.equals(status, "A")) {
            //其他方案引用，终审都是view
            billShowParameter.setStatus(OperationStatus.VIEW);
        }
        billShowParameter.setCloseCallBack(new CloseCallBack(this, "CALLBACK_ADD_RULE"));
        getView().showForm(billShowParameter);
    }

    /**
     * 获取规则设计页面缓存数据
     *
     * @param fieldRuleDyn 字段规则配置实体对象
     * @param ruleEntryRowDyn 规则明细行数据
     * @return 返回侧缓存数据
     */
    private Map<String, Object> getRuleDesignParaMap(DynamicObject fieldRuleDyn, DynamicObject ruleEntryRowDyn) {
        Map<String, Object> param = new HashMap<>();
        //场景id
        param.put("sceneId", fieldRuleDyn.getLong("scene.id"));
        //传入已经设置过的规则
        param.put("hrRule", PolicyHelper.getRule(fieldRuleDyn, ruleEntryRowDyn));
        //获取设置的默认返回值
        param.put("resultParamStr",PolicyHelper.addFilterToResult(PolicyHelper.getResultParamValue(fieldRuleDyn), fieldRuleDyn));
        //获取默认返回值字段过滤项
        long sceneId = fieldRuleDyn.getLong("scene.id");
        String entityNumber = fieldRuleDyn.getString("triggercolla.entityobject.id");
        String fieldNumber = fieldRuleDyn.getString("fieldkey");
        String entryType = fieldRuleDyn.getString("entrytype");
        String type = "2".equalsIgnoreCase(entryType) ? "03" : "04";
        param.put("resultSchemaStr", ResultControlHelper.getInstance().getFilterResult(sceneId, entityNumber, fieldNumber, type));
        return param;
    }

    /**
     * 判断规则编码是否存在
     *
     * @param ruleNumber 规则编码
     * @return 返回规则在明细中的行index
     */
    private Integer isRuleNumberExist(String ruleNumber) {
        Integer result = -1;
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryrulelist");
        if (StringUtils.isEmpty(ruleNumber) || (CollectionUtils.isEmpty(entryEntity))) {
            return result;
        }
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = (DynamicObject) entryEntity.get(i);
            if (ruleNumber.equals(dynamicObject.getString("rulenumber"))) {
                return i;
            }
        }
        return result;
    }

    private DefaultResult getDefaultResultControl() {
        return this.getControl("defaultresultap");
    }

}
