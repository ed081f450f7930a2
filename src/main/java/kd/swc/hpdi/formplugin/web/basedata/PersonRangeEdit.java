/*
 * Edits a person-range rule in a dialog. A rule-condition control and a rule-result control are
 * filled either from a RULE_DESIGN_DATA JSON parameter or from a newly generated rule. On OK, the
 * validated controls plus the number, name and id fields are packed into an HrRuleDesignEntity and
 * returned to the opening form. Both controls share the scene taken from the sceneId parameter.
 * The ruledate field acts as a one-shot input that pushes a formatted date into both controls.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.hr.ruleengine.controls.RuleCondition;
import kd.bos.ext.hr.ruleengine.controls.RuleControl;
import kd.bos.ext.hr.ruleengine.controls.RuleResult;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.swc.hpdi.business.basedata.TaskRuleHelper;
import kd.swc.hpdi.common.entity.HrRuleDesignEntity;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 人员范围编辑页
 * 
 *
 */
@SuppressWarnings("unchecked")
public class PersonRangeEdit extends SWCDataBaseEdit {

    /**
     * Logs a RULE_DESIGN_DATA parameter that fails to parse; the form then falls back to a new
     * rule.
     */
    private static final Log LOGGER = LogFactory.getLog(PersonRangeEdit.class);

    /** 私有变量 **/
    private static final String CALLBACK_VERIFY_RANGE = "CALLBACK_VERIFY_RANGE";

    private static final String VER_RANGE_STR = "verrangestr";

    /**
     * Page-cache key for an optional date pattern; when the cache has nothing under it,
     * updateRuleDate uses SWCDateTimeUtils' default date format.
     */
    private static final String RULE_DATE_FORMAT = "ruleDateFormat";

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        String fieldKey = evt.getProperty().getName();
        // ruledate is not kept on the model. A Date value is forwarded to both rule controls, then
        // the field is set back to null and the model is marked unchanged, so picking a date never
        // leaves the form dirty. A value that is not a Date, including null, skips the forwarding
        // and only clears the field.
        if ("ruledate".equals(fieldKey)) {
            Object newValue = evt.getChangeSet()[0].getNewValue();
            if (newValue instanceof Date) {
                RuleCondition conditionControl = getConditionControl();
                RuleResult resultControl = getResultControl();
                updateRuleDate((Date) newValue, conditionControl, resultControl);
            }
            getModel().setValue("ruledate", null);
            getModel().setDataChanged(false);

        }
    }

    /**
     * Formats the date once and gives the same string to every control passed in; a null date or
     * no controls returns before the page cache is read.
     */
    private void updateRuleDate(Date date, RuleControl... ruleControls) {
        if (ruleControls == null || ruleControls.length < 1 || null == date) {
            return;
        }
        String dateFormat = this.getView().getPageCache().get(RULE_DATE_FORMAT);
        String value;
        if (SWCStringUtils.isEmpty(dateFormat)) {
            value = SWCDateTimeUtils.formatDate(date);
        } else {
            value = SWCDateTimeUtils.format(date, dateFormat);
        }
        for (RuleControl ruleControl : ruleControls) {
            ruleControl.setDate(value);
        }
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
        initDataValue(event);
    }

    /**
     * Runs only for new data. Each control gets the scene id as a string, so a missing sceneId
     * parameter gives "0".
     */
    private void initDataValue(EventObject event) {

        // 规则条件与结果控件设置场景
        RuleCondition condition = getConditionControl();
        condition.setScene(String.valueOf(this.getSceneId()));
        RuleResult result = getResultControl();
        result.setScene(String.valueOf(this.getSceneId()));

        // 页面参数 rule
        String ruleDesignDataStr = (String) this.getView().getFormShowParameter().getCustomParam("RULE_DESIGN_DATA");
        HrRuleDesignEntity ruleDesignData = null;
        // An empty parameter, or one whose parse throws IOException, leaves ruleDesignData null,
        // and that selects the new-rule branch below.
        if (!SWCStringUtils.isEmpty(ruleDesignDataStr)) {
            try {
                ruleDesignData = (HrRuleDesignEntity) SWCJSONUtils.cast(ruleDesignDataStr, HrRuleDesignEntity.class);
            } catch (IOException ex) {
                LOGGER.info("cast json error. data = {}", ruleDesignDataStr, ex);
            }
        }

        // 有传递规则数据，以规则数据为准
        if (ruleDesignData != null) {

            // Passed rule data wins. The controls show its stored condition and result, and the
            // model takes its number, name and id, so the entity returned on OK carries the same
            // id.
            this.getConditionControl().setValueAndUpdateControl(ruleDesignData.getFilterCondition());
            this.getResultControl().setValueAndUpdateControl(ruleDesignData.getFilterResult());

            this.getModel().setValue("number", ruleDesignData.getRuleNumber());
            this.getModel().setValue("name", ruleDesignData.getRuleName());
            this.getModel().setValue("id", ruleDesignData.getId());

        } else {
            // New rule: the generated number is also used as the name, and a fresh id is assigned.
            // Only the result control gets default content from TaskRuleHelper.
            String ruleNumber = TaskRuleHelper.newRuleNumber();
            this.getModel().setValue("name", ruleNumber);
            this.getModel().setValue("number", ruleNumber);
            this.getModel().setValue("id", TaskRuleHelper.newRuleId());

            this.getResultControl().setValueAndUpdateControl(TaskRuleHelper.getResultData());
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_ok":
                barOkClick(evt);
                break;
            default:
                break;
        }
    }

    /**
     * OK handler. In view status the button only closes the form. Otherwise each validation
     * message is shown as its own tip and the dialog stays open; only a pass with no messages
     * returns the rule and closes.
     */
    private void barOkClick(ItemClickEvent evt) {

        // 查看态，按钮名变更为关闭，直接关闭。
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.VIEW.equals(status)) {
            getView().invokeOperation("close");
            return;
        }

        // 属性校验
        List<String> msgList = getRuleControlValidateMsg();
        if (!CollectionUtil.isEmpty(msgList)) {
            msgList.forEach(msg -> getView().showTipNotification(msg));
            return;
        }

        // 回传数据
        returnConditionToParent();
        // Marks the model unchanged just before close, after the data has already been handed to
        // the parent.
        getModel().setDataChanged(false);
        getView().close();
    }

    private void returnConditionToParent() {
        HrRuleDesignEntity hrRule = getHrRule();
        getView().returnDataToParent(hrRule);
    }

    /**
     * Builds the value for the parent from the model's id (read as a long), name and number, the
     * scene id, and the two controls' current values.
     */
    private HrRuleDesignEntity getHrRule() {
        HrRuleDesignEntity rule = new HrRuleDesignEntity();

        rule.setId(this.getModel().getDataEntity().getLong("id"));
        rule.setRuleName(this.getName());
        rule.setRuleNumber(this.getNumber());
        rule.setSceneId(this.getSceneId());
        rule.setFilterCondition(this.getConditionControlValue());
        rule.setFilterResult(this.getResultControlValue());

        return rule;
    }

    private String getName() {
        return this.getModel().getDataEntity().getString("name");
    }

    private String getNumber() {
        return this.getModel().getDataEntity().getString("number");
    }

    /**
     * A missing control yields an empty string instead of null.
     */
    private String getResultControlValue() {
        RuleResult result = getResultControl();
        if (result == null) {
            return "";
        }
        return result.getValue();
    }

    private String getConditionControlValue() {
        RuleCondition condition = getConditionControl();
        if (condition == null) {
            return "";
        }
        return condition.getValue();
    }

    /**
     * Appends every message of a failed validation; a successful one adds nothing.
     */
    private void validateRuleControl(List<String> msgList, RuleControl ruleControl) {
        RuleValidateInfo validate = ruleControl.validate();
        if (!validate.isSuccess()) {
            msgList.addAll(validate.getMsgList());
        }
    }

    /**
     * 获取规则校验消息信息
     * 
     * @return 消息
     */
    private List<String> getRuleControlValidateMsg() {
        // Only the condition control is validated here; the result control's value is returned
        // without a check.
        List<String> msgList = new ArrayList<>();
        validateRuleControl(msgList, getConditionControl());

        return msgList;
    }

    /**
     * A missing or empty sceneId parameter gives 0; a non-numeric one makes Long.valueOf throw
     * NumberFormatException.
     */
    private Long getSceneId() {
        String sceneId = (String) this.getView().getFormShowParameter().getCustomParam("sceneId");
        if (SWCStringUtils.isEmpty(sceneId)) {
            return 0L;
        }
        return Long.valueOf(sceneId);
    }

    /**
     * The casts assume the controls under these keys are a RuleCondition and a RuleResult.
     */
    private RuleCondition getConditionControl() {
        return (RuleCondition) this.getControl("rulecondition");
    }

    private RuleResult getResultControl() {
        return (RuleResult) this.getControl("ruleresult");
    }

}
