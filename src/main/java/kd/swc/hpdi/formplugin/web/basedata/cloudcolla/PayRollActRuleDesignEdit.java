/*
 * Dialog plugin for designing one payroll rule. A parent form opens it with custom params:
 * sceneId, hrRule as a JSON object, resultSchemaStr, resultParamStr and three visibility flags.
 * When the user confirms, the plugin returns a new HrRuleDesignEntity to the parent.
 * afterCreateNewData fills number, name and the condition control; afterBindData fills number,
 * name, the result control and visibility. Toolbar "tbmain" clicks either validate, return the
 * rule and close, or just close. The "ruledate" field only serves to push a date onto both rule
 * controls.
 */
package kd.swc.hpdi.formplugin.web.basedata.cloudcolla;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.hr.ruleengine.controls.RuleCondition;
import kd.bos.ext.hr.ruleengine.controls.RuleControl;
import kd.bos.ext.hr.ruleengine.controls.RuleResult;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.swc.hpdi.business.cloudcolla.PayRollActGrpHelper;
import kd.swc.hpdi.business.cloudcolla.ResultControlHelper;
import kd.swc.hpdi.common.constants.PayRollActGrpConstants;
import kd.swc.hpdi.common.entity.HrRuleDesignEntity;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;

public class PayRollActRuleDesignEdit extends AbstractFormPlugin implements PayRollActGrpConstants {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("tbmain");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Only the condition control is set up here; the result control is filled in
        // afterBindData.
        initValue(Boolean.TRUE, Boolean.FALSE);
        Long sceneId = getSceneId();
        if (sceneId != null) {
            // initValue with isInitResult false leaves the result control untouched, so its scene
            // is set here separately.
            getRuleResultControl().setScene(sceneId.toString());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if ("ruledate".equals(fieldKey)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            // A date is passed on only when the new value is a Date; a null value, such as the one
            // written by the reset below, is skipped.
            if (newValue instanceof Date) {
                RuleCondition conditionControl = getRuleConditionControl();
                RuleResult resultControl = getRuleResultControl();
                updateRuleDate((Date) newValue, conditionControl, resultControl);
            }
            // The field is cleared after every change, so the date lives only on the rule
            // controls.
            getModel().setValue("ruledate", null);
        }
    }

    /**
     * 对于使用了规则引擎中的日期条件的规则，需要先要设置规则对象的日期
     */
    private void updateRuleDate(Date date, RuleControl... controls) {
        if (controls == null || controls.length < 1 || null == date) {
            return;
        }
        String value;
        // When the page cache has no "ruleDateFormat", the default date format of SWCDateTimeUtils
        // is used.
        String dateFormat = this.getView().getPageCache().get("ruleDateFormat");
        if (SWCStringUtils.isEmpty(dateFormat)) {
            value = SWCDateTimeUtils.formatDate(date);
        } else {
            value = SWCDateTimeUtils.format(date, dateFormat);
        }
        for (RuleControl ruleControl : controls) {
            ruleControl.setDate(value);
        }
    }

    private void initValue(Boolean isInitCondition, Boolean isInitResult) {
        FormShowParameter para = getView().getFormShowParameter();
        Map<String, Object> customParams = para.getCustomParams();
        Long sceneId = getSceneId();
        // rule may be null; initRuleNumeber, initRuleName and the two control initialisers all
        // check for null.
        HrRuleDesignEntity rule = JSONObject.toJavaObject(((JSONObject) customParams.get("hrRule")), HrRuleDesignEntity.class);
        initRuleNumeber(rule);
        initRuleName(rule);
        // Clears the changed flag so that the values written above do not count as user edits.
        getModel().setDataChanged(false);
        if (isInitCondition) {
            initRuleConditionControl(sceneId, rule);
        }
        if (isInitResult) {
            initRuleResultControl(sceneId, rule);
        }
    }

    private void initRuleName(HrRuleDesignEntity rule) {
        if (null == rule) {
            return;
        }
        getModel().setValue("name", rule.getRuleName());
    }

    private void initRuleNumeber(HrRuleDesignEntity rule) {
        String ruleNumber;
        // A fresh number is generated when there is no rule or its number is empty; otherwise the
        // rule keeps its own number.
        if (null == rule || SWCStringUtils.isEmpty(rule.getRuleNumber())) {
            ruleNumber = PayRollActGrpHelper.newRuleNumber();
        } else {
            ruleNumber = rule.getRuleNumber();
        }
        getModel().setValue("number", ruleNumber);
    }

    private void initRuleResultControl(Long sceneId, HrRuleDesignEntity rule) {
        RuleResult ruleResult = getRuleResultControl();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // 初始化方案变量表格
        if (sceneId != null) {
            String resultSchemaStr = MapUtils.getString(customParams, "resultSchemaStr");
            ResultControlHelper controlHelper = ResultControlHelper.getInstance();
            controlHelper.updateResultControlData(getView(), "ruleresultap", JSON.parse(resultSchemaStr), controlHelper.getSchemeParamValue(sceneId), null, null);
        }
        // 初始化动作设置
        if (null == rule) {
            return;
        }
        String filterResult = rule.getFilterResult();
        // A filterResult already saved on the rule wins; otherwise the "resultParamStr" param is
        // used. When rule is null, neither is applied.
        if (!SWCStringUtils.isEmpty(filterResult)) {
            ruleResult.setValueAndUpdateControl(filterResult);
        } else {
            String resultParamStr = MapUtils.getString(customParams, "resultParamStr");
            ruleResult.setValueAndUpdateControl(resultParamStr);
        }
    }

    private void initRuleConditionControl(Long sceneId, HrRuleDesignEntity rule) {
        RuleCondition ruleCondition = getRuleConditionControl();
        if (sceneId != null) {
            ruleCondition.setScene(String.valueOf(sceneId));
        }
        if (null == rule) {
            return;
        }
        String filterCondition = rule.getFilterCondition();
        // An empty saved condition leaves the control in its default state.
        if (!SWCStringUtils.isEmpty(filterCondition)) {
            ruleCondition.setValueAndUpdateControl(filterCondition);
        }
    }

    private void initVisible() {
        setControlVisibility(isBaseInfoVisibility(), "flexbaseinfo");
        setControlVisibility(isRuleConditionVisibility(), "flexcondition");
        setControlVisibility(isRuleResultVisibility(), "flexresult");

        OperationStatus status = getView().getFormShowParameter().getStatus();
        // The "close" button shows only in view status, and both rule controls become read-only
        // there as well.
        getView().setVisible(OperationStatus.VIEW.equals(status), "close");

        if (OperationStatus.VIEW.equals(status)) {
            getRuleResultControl().setPageState("view");
            getRuleConditionControl().setPageState("view");
        }
    }

    private Boolean isVisibility(String controlName) {
        Boolean isValue = (Boolean) this.getView().getFormShowParameter().getCustomParam(controlName);
        // A missing flag counts as visible, so sections show by default.
        return isValue == null ? Boolean.TRUE : isValue;
    }

    private Boolean isBaseInfoVisibility() {
        return isVisibility("baseInfoVisibility");
    }

    private Boolean isRuleConditionVisibility() {
        return isVisibility("ruleConditionVisibility");
    }

    private Boolean isRuleResultVisibility() {
        return isVisibility("ruleResultVisibility");
    }

    private void setControlVisibility(Boolean visible, String controlName) {
        if (visible != null) {
            getView().setVisible(visible, controlName);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        initValue(Boolean.FALSE, Boolean.TRUE);
        initVisible();
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // For new or edited rules without a name, the name defaults to the rule number.
        if ((OperationStatus.ADDNEW.equals(status) || OperationStatus.EDIT.equals(status))
                && SWCStringUtils.isEmpty(String.valueOf(getModel().getValue("name")))) {
            String number = getModel().getDataEntity().getString("number");
            if (!SWCStringUtils.isEmpty(number)) {
                getModel().setValue("name", number);
            }
        }
        //查看状态下不允许修改名称
        if (OperationStatus.VIEW.equals(status)) {
            getView().setEnable(Boolean.FALSE, "name");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "barconfirm":
                OperationStatus status = getView().getFormShowParameter().getStatus();
                // In view status, confirm only closes the dialog; it skips validation and returns
                // nothing to the parent.
                if (OperationStatus.VIEW.equals(status)) {
                    getView().invokeOperation("close");
                    return;
                }
                // Each message gets its own tip notification, and the dialog stays open until all
                // of them are resolved.
                List<String> msgList = getRuleControlValidateMsg();
                if (!CollectionUtil.isEmpty(msgList)) {
                    msgList.forEach(msg -> getView().showTipNotification(msg));
                    return;
                }

                // The changed flag is cleared after the data is returned, so the close that
                // follows does not see pending edits.
                returnConditionToParent();
                getModel().setDataChanged(false);
                getView().invokeOperation("close");
                break;

            case "barcancel":
            case "close":
                getView().close();
                break;
            default:
                break;
        }
    }

    private List<String> getRuleControlValidateMsg() {
        List<String> msgList = new ArrayList<>();
        // Sections hidden through their visibility flag are not validated, but the name is always
        // required.
        if (isRuleConditionVisibility()) {
            validateRuleControl(msgList, getRuleConditionControl());
        }
        if (isRuleResultVisibility()) {
            validateRuleControl(msgList, getRuleResultControl());
        }
        String name = getModel().getDataEntity().getString("name");
        if (SWCStringUtils.isEmpty(name)) {
            msgList.add(ResManager.loadKDString("请填写“规则名称”。", "PayRollActRuleDesignEdit_0", "swc-hpdi-formplugin"));
        }
        return msgList;
    }

    private void validateRuleControl(List<String> msgList, RuleControl ruleControl) {
        // Whether a control is valid is decided by PayRollActGrpHelper.validate; only its failure
        // messages are collected.
        RuleValidateInfo validate = PayRollActGrpHelper.validate(ruleControl);
        if (!validate.isSuccess()) {
            msgList.addAll(validate.getMsgList());
        }
    }

    private void returnConditionToParent() {
        HrRuleDesignEntity rule = getHrRule();
        this.getView().returnDataToParent(rule);
    }

    private HrRuleDesignEntity getHrRule() {
        // The rule is rebuilt from the current name, number and control values, not copied from
        // the hrRule param; only sceneId comes from the opening params.
        HrRuleDesignEntity rule = new HrRuleDesignEntity();
        rule.setRuleName(getName());
        rule.setRuleNumber(getNumber());
        rule.setSceneId(getSceneId());
        rule.setFilterCondition(getFilterCondition());
        rule.setFilterResult(getFilterResult());
        return rule;
    }

    private String getFilterCondition() {
        RuleCondition ruleControl = getRuleConditionControl();
        return ruleControl.getValue();
    }


    private RuleCondition getRuleConditionControl() {
        return this.getControl("ruleconditionap");
    }

    private String getFilterResult() {
        RuleResult ruleControl = getRuleResultControl();
        return ruleControl.getValue();
    }

    private RuleResult getRuleResultControl() {
        return this.getControl("ruleresultap");
    }

    private String getName() {
        return getModel().getDataEntity().getString("name");
    }

    private String getNumber() {
        return getModel().getDataEntity().getString("number");
    }


    private Long getSceneId() {
        Object sceneId = getView().getFormShowParameter().getCustomParam("sceneId");
        // Only a Long is accepted; a sceneId passed as an Integer or String gives null, and then
        // no scene is set on either control.
        if (sceneId instanceof Long) {
            return (Long) sceneId;
        }
        return null;
    }
}
