/*
 * Runs the edit form for collaboration task arrangements. It numbers the "entryentity" rows, fills
 * each row's display columns from the collaboration rule the row references, and turns row and
 * toolbar editing on or off from the business type and form parameters. The handlers depend on
 * each other: a subscribed business event must be chosen before the rule F7 opens, the business
 * type sets the row's rule type and clears its rule, and changing the event asks before all rows
 * are wiped. Audit, enable and disable show a confirmation and cancel the operation;
 * confirmCallBack then runs it again with an option variable set, so the second pass skips the
 * prompt. The page cache passes the previous subscriber id and a cancel flag between the change
 * handler, the confirm callback and the restoring setValue.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.basedata.TaskRuleHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.schedule.SwcBizSchConfigConstants;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * @description 协作任务编排表单插件公共类 
 */
public class TaskRuleCommonEdit extends AbstractBasePlugIn implements BeforeF7SelectListener{

	private static Log LOGGER = LogFactory.getLog(TaskRuleCommonEdit.class);
	/**
	 * Resource project name passed to every ResManager.loadKDString call in this plugin.
	 */
	private static final String SWC_HPDI_FORMPLUGIN   = "swc-hpdi-formplugin";
	/**
	 * These four toolbar keys are always enabled or disabled together by setBarToolEnable.
	 */
	private static final String BAR_TOOL              = "advcontoolbarap";
    private static final String BAR_ADD_PAYROLLACTG   = "bar_addpayrollactg";
    private static final String BAR_ADD_ADDENTRY      = "bar_addentry";
    private static final String BAR_ADD_DELETEENTRY   = "bar_deleteentry";
        
    private static final String DISABLE_PARAM_CONFIRM = "disable_afterconfirm";
    private static final String ENABLE_CONFIRM        = "enable_afterconfirm";
    /**
     * Used both as the confirm option variable name and as a suffix on callback ids;
     * confirmCallBack strips it to get the operation key back, e.g. "auditafterconfirm" becomes
     * "audit".
     */
    private static final String AFTER_CONFIRM         = "afterconfirm";
    /**
     * Written in beforeBindData and again after save or submit, so it holds the subscriber id as
     * last loaded or saved.
     */
    private static final String MSGSUBSCRIBERID_CACHE_KEY = "msgsubscriberid";//已订阅业务事件缓存ID

    private static final String MSG_SUBSCRIBER = "msgsubscriber";
    private static final String MSG_SUBSCRIBER_CONFIRM = "msgsubscriber_afterconfirm";
    private static final String COLLA_RULE     = "collarule";         // 协作规则
    private static final String IS_MANUAL_VERIFY = "ismanualverify";  // 人工校验
    private static final String HR_ORG         = "hrorgname";         // HR组织
	private static final String KEY_SCHCONFIG = "schconfig";  //定时方案
    /**
     * Holds the subscriber id from before a change, so the old value can be put back when the user
     * cancels the confirmation.
     */
    private static final String MSGSUBSCRIBERID_CHANGED_CACHE_KEY = "msgsubscriberid_change";
    /**
     * Set when the user cancels a subscriber change; the propertyChanged call caused by restoring
     * the old value sees it and skips the prompt.
     */
    private static final String IS_CANCEL              = "isCancel";
    private static final String CACHE_TASH_RULE_SCH_PLAN_PAGE_ID = "taskruleschplanpageId";
    private static final String IMMEDIATELY = "immediately";

    private static final String FORM_HPDI_TASK_RULE_SCH_PLAN = "hpdi_taskruleschplan";
    /** 执行计划json的键 */
    private static final String EXEC_PLAN_JSON = "execplanjson";
    
    /** 失败后停止执行 */
    private static final String STOP_EXEC_AFTER_FAIL = "stopexecafterfail";
    
    private static final String CACHE_IS_CREATE_PLAN_JOB = "istaskruleschplanvisable";
    /** 定时方案分录缓存参数名 */
    private static final String CACHE_CHILD_DATA_JSON = "taskruleschplanjson";
    
    private static final String DONOTHING_CACHE_MODEL = "donothing_cachemodel";
    
    /**
     * Dotted path used to read the referenced subscriber's id straight from the header data
     * entity.
     */
    private static final String MSG_SUBSCRIBER_ID = "msgsubscriber.id";
    /** 业务类型 */
    private static final String BIZ_TYPE = "biztype";
    /** 协作规则类型 */
    private static final String COLLA_RULE_TYPE = "collaruletype";
    
    /** 薪酬福利管理 */
    private static final Long PAYROLL_MANAGE_BIZ_TYPE = 107010L;
    /** 协作规则数据表-薪酬福利协作规则 */
    private static final String PAYROLL_BASEDATA_TYPE = "hpdi_collarulesal";
    
    /** 人力成本管理 */
    private static final Long SALARY_MANAGE_BIZ_TYPE = 107020L;
    /** 协作规则数据表-人力成本协作规则 */
    private static final String SALARY_BASEDATA_TYPE  = "hpdi_collarulecdm";
    
    /** 税务管理 */
    private static final Long TAX_MANAGE_BIZ_TYPE      = 107030L;
    /** 协作规则数据表-所得税协作规则 */
    private static final String TAX_BASEDATA_TYPE      = "hpdi_collaruletax";
    
    /** 企业服务管理 */ 
    private static final Long SOCIAL_MANAGE_BIZ_TYPE   = 107050L;
    /** 协作规则数据表-社保福利协作规则 */
    private static final String SOCIAL_BASEDATA_TYPE   = "hpdi_collarulecsi";

	/**
	 * Runs before controls bind. It renumbers executeseq, sets toolbar state, caches the
	 * subscriber id, applies the immediate-execution visibility and sets the edit state of every
	 * row.
	 */
	@Override
	public void beforeBindData(EventObject evt) {
		super.beforeBindData(evt);
		
		setBarToolEnable(Boolean.TRUE);
        
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        if (!CollectionUtils.isEmpty(entryentity)) {
            // Numbers rows from 1 in their current order, e.g. three rows get 1, 2, 3, so the
            // stored sequence always matches what is shown.
            for (int i = 0; i < entryentity.size(); i++) {
                DynamicObject dynamicObject = entryentity.get(i);
                dynamicObject.set("executeseq", i + 1);
            }
        }
        
        // Only the presence of the "tool_enable" parameter matters, not its value; with no rows
        // the toolbar stays enabled even when the parameter is given.
        if (this.getView().getFormShowParameter().getCustomParam("tool_enable") != null
                && !CollectionUtils.isEmpty(entryentity)) {
            setBarToolEnable(Boolean.FALSE);
        }
        
        if (this.getModel().getValue("msgsubscriber") != null) {
            this.getPageCache().put("msgsubscriberid", this.getModel().getDataEntity().getString("msgsubscriber.id"));
        }
        
        // Passes false for isPropChanged so that loading a record never clears a saved schedule
        // plan.
        setTaskDispatchVisable(this.getModel().getDataEntity().getBoolean("immediately"), false);
        
        setAllPayrollActEnable();
        
	}
	
	@Override
    public void afterBindData(EventObject evt) {
        
        // On a history page the subscriber field is locked, and the rows are still refreshed for
        // display.
        if (BaseDataHisHelper.isHisPage(this.getView())) {
            this.getView().setEnable(false, new String[] { MSG_SUBSCRIBER });
        }
        refreshInfo();
    }
	
	/**
	 * Loads each row's rule with extra fields in one helper call, grouped by rule type and then by
	 * id, and fills the read-only columns: payroll item names, biz app number and name, and HR
	 * org.
	 */
	private void refreshInfo() {
        
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        
        // Field list the helper loads for each rule, including the rule's own entry rows and their
        // payroll item names.
        String props = "id,name,number,entryentity,entryentity." + "payrollact"
                + ",entryentity.payrollact.name" + "," + "payrollactgtpl.bizapp.number"
                + "," + "payrollactgtpl.bizapp.name" + "," + "createorg.name"; 
        
        /** 获取并封装协作规则信息 */
        // <collaruletype, Map<ruleid, collaruledata>>
        Map<String, Map<Long, DynamicObject>> collaRuleDyMap = TaskRuleHelper.queryCollaRuleInfo(entryEntity, props);
        
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            // The verification range column is editable only on rows where manual verification is
            // checked.
            this.getView().setEnable(Boolean.valueOf(dynamicObject.getBoolean(IS_MANUAL_VERIFY)),
                    i, new String[] { "verrangestr" });
            long collaRuleId = dynamicObject.getLong("collarule.id");
            String type = dynamicObject.getString(COLLA_RULE_TYPE);
            
            // The row's collaruletype picks the map; if no rules of that type came back, the row
            // keeps the empty strings set below.
            Map<Long, DynamicObject> collaRuleMap = collaRuleDyMap.get(type);
            String bizAppNumber = "";
            String bizAppName = "";
            String payrollActName = "";
            String hrOrgName = "";

            if (collaRuleMap != null) {
                
                // 协作规则
                DynamicObject collaRuleDyDb = collaRuleMap.get(collaRuleId);
                // Writes the loaded object back into collarule so the row carries the extra
                // fields; this writes null if the id is not in the map.
                this.getModel().setValue(COLLA_RULE, collaRuleDyDb, i);
                                
                if (collaRuleDyDb != null) {
                    bizAppNumber = collaRuleDyDb.getString("payrollactgtpl.bizapp.number");
                    bizAppName = collaRuleDyDb.getString("payrollactgtpl.bizapp.name");
                    hrOrgName = collaRuleDyDb.getString("createorg.name");
                    DynamicObjectCollection actgEntities = collaRuleDyDb.getDynamicObjectCollection("entryentity");
                    if (!actgEntities.isEmpty()) {
                        StringBuilder sb = new StringBuilder();
                        // Joins payroll item names with "; ", e.g. items A and B give "A; B".
                        for (int j = 0; j < actgEntities.size(); j++) {
                            if (j != 0) {
                                sb.append("; ");
                            }
                            sb.append(((DynamicObject) actgEntities.get(j)).getString("payrollact.name"));
                        }
                        payrollActName = sb.toString();
                        this.getModel().setValue("payrollact", payrollActName, i);
                    }
                }
            }
            
            // Written again for every row, so rows with no rule or no items have the column
            // cleared to an empty string.
            this.getView().getModel().setValue("payrollact", payrollActName, i);
            this.getModel().setValue("bizappnumber", bizAppNumber, i);
            this.getModel().setValue("bizappname", bizAppName, i);
            this.getModel().setValue(HR_ORG, hrOrgName, i);
        }
        // These are display refreshes, so the dirty flag is reset and they are not counted as user
        // edits.
        this.getModel().setDataChanged(false);
        
	}
	
	/**
	 * Hides schconfig when execution is immediate and makes it required only when it is shown. It
	 * clears the value only when a user change triggered the call.
	 */
	private void setSchConfigVisible(boolean isExeNow, boolean isPropChanged) {
		this.getView().setVisible(!isExeNow, new String[] { KEY_SCHCONFIG });
		if(isExeNow && isPropChanged) {
			this.getModel().setValue(KEY_SCHCONFIG, null);
		}
		// Guarded because the form may not contain a schconfig control.
		BasedataEdit control = (BasedataEdit) this.getView().getControl(KEY_SCHCONFIG);
		if(control != null) {
			control.setMustInput(!isExeNow);
		}
	}
	
	/**
	 * Registers this plugin as the F7 listener for rule, subscriber and, when present, schedule
	 * plan; beforeF7Select then tells them apart by property name.
	 */
	@Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        this.addItemClickListeners(new String[] { BAR_TOOL, BAR_ADD_PAYROLLACTG });
        
        BasedataEdit control = (BasedataEdit) this.getControl(COLLA_RULE);
        control.addBeforeF7SelectListener(this);
        
        BasedataEdit msgSub = (BasedataEdit) this.getControl(MSG_SUBSCRIBER);
        msgSub.addBeforeF7SelectListener(this);
        
		BasedataEdit schPlan = (BasedataEdit) this.getView().getControl(KEY_SCHCONFIG);
		if(schPlan != null) {
			schPlan.addBeforeF7SelectListener(this);
		}
    }
	
	@Override
    public void afterAddRow(AfterAddRowEventArgs evt) {
        super.afterAddRow(evt);
        // Only rows added to the main entry inherit the stop-after-failure setting.
        if ("entryentity".equals(evt.getEntryProp().getName())) {
            refreshStopExecafterFail(evt);
        }

    }
	
	/**
     * 新增的分录行沿用首行的失败后停止执行设置
     * 
     * @param evt-新增行事件
	 */
    private void refreshStopExecafterFail(AfterAddRowEventArgs evt) {

        // Needs at least two rows, because when only one row exists the new row is itself the
        // first row and has nothing to copy from.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (entryEntity == null || entryEntity.size() < 2) {
            return;
        }
        
        DynamicObject firstData = entryEntity.get(0);
        RowDataEntity[] rowDataEntities = evt.getRowDataEntities();
        boolean stopExeValue = firstData.getBoolean(STOP_EXEC_AFTER_FAIL);
        // Every added row takes the first row's value, e.g. first row true and rows added at
        // indexes 3 and 4 are both set to true.
        for (RowDataEntity rowDataEntity : rowDataEntities) {
            this.getModel().setValue(STOP_EXEC_AFTER_FAIL, Boolean.valueOf(stopExeValue), rowDataEntity.getRowIndex());
        }
        
        return;
    }

	@Override
    public void propertyChanged(PropertyChangedArgs evt) {
        
		String changedItem = evt.getProperty().getName();
		switch (changedItem) {   
		// 已订阅业务事件属性改变，调用联动清空
        case MSG_SUBSCRIBER:
            handleMsgSubscriberChanged(evt);
            break;
            // 是否立即执行属性改变，调用联动显示定时方案
        case IMMEDIATELY:
            // The new value is cast to Boolean; true hides the schedule plan and, since this is a
            // user change, clears it.
            setTaskDispatchVisable((Boolean) evt.getChangeSet()[0].getNewValue(), true);
            break;
        case COLLA_RULE:
            // refreshInfo resets the dirty flag, so it is set back to true here because a rule
            // change is a real edit to save.
            refreshInfo();
            this.getModel().setDataChanged(true);
            break;
            // 业务类型属性改变
        case BIZ_TYPE:
            // Applies to the entry's current row and clears that row's rule, because the rule type
            // may have changed.
            setPayrollActEnable(getModel().getEntryCurrentRowIndex("entryentity"), true);
            break;
        default:
             break;
		}
	}
	
	/**
     * 设置工资薪酬列的可编辑性
     * 
     * @param entryCurrentRowIndex-当前行号
    * @param isPropChange-true:属性值变化时调用
	*/
    private void setPayrollActEnable(int entryCurrentRowIndex, boolean isPropChange) {
        
        // With no business type, the rule, manual-verify and range columns are locked on this row.
        Object bizType = this.getModel().getValue(BIZ_TYPE, entryCurrentRowIndex);
        if (bizType == null) {
            
            this.getView().setEnable(Boolean.FALSE, entryCurrentRowIndex, new String[] { COLLA_RULE });
            this.getView().setEnable(Boolean.FALSE, entryCurrentRowIndex, new String[] { IS_MANUAL_VERIFY });
            this.getView().setEnable(Boolean.FALSE, entryCurrentRowIndex, new String[] { "verrangestr" });
            
        } else {
            
            this.getView().setEnable(Boolean.TRUE, entryCurrentRowIndex, new String[] { COLLA_RULE });
            this.getView().setEnable(Boolean.TRUE, entryCurrentRowIndex, new String[] { IS_MANUAL_VERIFY });
            this.getView().setEnable(Boolean.TRUE, entryCurrentRowIndex, new String[] { "verrangestr" });
            
            if (bizType instanceof DynamicObject) {
                DynamicObject bizTypeDy = (DynamicObject) bizType;
                long bizTypeId = bizTypeDy.getLong("id");
                
                /** 根据业务类型获取协作规则类型 */
                String collaRuleType = TaskRuleHelper.getCollaRuleType(bizTypeId);
                // For an unsupported type the method returns after the tip, so even on a property
                // change the rule is not cleared.
                if (StringUtils.isEmpty(collaRuleType)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("暂不支持该业务类型，请重新选择。", "TaskRuleEdit_8",
                                    SWC_HPDI_FORMPLUGIN, new Object[0]));
                    return;
                }
                // Writes collaruletype only when it differs from the value already stored in the
                // row.
                if (!collaRuleType.equals(this.getModel().getValue(COLLA_RULE_TYPE, entryCurrentRowIndex))) {
                    this.getModel().setValue(COLLA_RULE_TYPE, collaRuleType, entryCurrentRowIndex);
                }
            }
        }
        
        // 不是修改行业务类型值的时候，返回
        if (!isPropChange)
            return;
        
        // 业务类型变化后，清空协作规则属性值
        this.getModel().setValue(COLLA_RULE, null, entryCurrentRowIndex);
        
    }

	//根据是否立即执行显示或隐藏相关控件
	private void setTaskDispatchVisable(boolean executeAfterCreateRule, boolean isPropChanged) {
		// The advconap1 panel is hidden whatever the flag; the flag only drives the schedule plan
		// field.
		this.getView().setVisible(false, new String[] { "advconap1" });
        this.setSchConfigVisible(executeAfterCreateRule, isPropChanged);
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String control = beforeF7SelectEvent.getProperty().getName();
		switch (control) {
		 // 协作规则弹出F7
        case COLLA_RULE:
            showF7TargetObjectList(beforeF7SelectEvent);
            break;
            // 已订阅业务事件
        case MSG_SUBSCRIBER:
            // The subscriber F7 lists only records whose subscribebd.id equals
            // PAYROLL_MANAGE_BIZ_TYPE.
            beforeF7SelectEvent.addCustomQFilter(new QFilter("subscribebd.id", "=", Long.valueOf(PAYROLL_MANAGE_BIZ_TYPE)));
            break;
		case KEY_SCHCONFIG:  //定时方案过滤
			schPlanF7(beforeF7SelectEvent);
			break;
		default:
				break;
		}
	}
	
	@Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate formOperate = (FormOperate) args.getSource();
		String opKey = formOperate.getOperateKey();
		switch (opKey) {
		// Save and submit first delete rows that have no rule, then drop the schedule plan if
		// execution is immediate.
		case "save":
		case "submit":
			//清除空行
			clearNullEnt();
			//当点击保存或者提交时清空定时方案
	        clearSchConfig();
			break;
		case "audit":
			preAuditValid(args, formOperate, opKey);
			break;
		case "enable":
			enableConfirm(args, formOperate);
			break;
		case "disable":
			formOperate.setConfirmMessage("1");
			disableConfirm(args, formOperate);
			break;
		case "changesave": 
			clearSchConfig();
            break;
		// Runs the same duplicate check as audit, then clears the schedule plan as changesave
		// does.
		case "auditconfirmchange":
			preAuditValid(args, formOperate, opKey);
			clearSchConfig();
            break;
		case "newentry":
			// Adding a row is cancelled until a subscribed business event is chosen.
			checkSubscriber(args);
            break;
		default:
			break;
		}
	}
	
	//校验已订阅业务事件是否填写
	private void checkSubscriber(BeforeDoOperationEventArgs args) {
		// Shows a tip and cancels the operation when the header has no subscribed business event.
		IFormView view = this.getView();
		if(view.getModel().getValue(MSG_SUBSCRIBER) == null) {
			String msg = ResManager.loadKDString("请先选择“已订阅业务事件”。",
                    "TaskRuleEdit_1", SWC_HPDI_FORMPLUGIN, new Object[0]);
			view.showTipNotification(msg);
			args.setCancel(true);
		}
	}
	
	/**
	 * Collects the indexes of rows with no rule, then deletes them in one call, so indexes taken
	 * before deletion stay valid, e.g. four rows with rows 1 and 3 empty delete [1, 3].
	 */
	private void clearNullEnt() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        List<Integer> list = new ArrayList<Integer>();
        for(int i=0;i<entryEntity.size();i++) {
        	if(null==entryEntity.get(i).get(COLLA_RULE)) {
        		list.add(i);
        	}
        }
        int[] rowIndexs = new int[list.size()];
        for(int i=0;i<list.size();i++) {
        	rowIndexs[i]=list.get(i);
        }
        this.getModel().deleteEntryRows("entryentity", rowIndexs);
    }
	
	/**
	 * Runs on save, submit and change operations, so a plan left over from before switching to
	 * immediate execution is never stored.
	 */
	private void clearSchConfig() {
		//立即执行时清空定时方案
        if (this.getModel().getDataEntity().getBoolean(IMMEDIATELY)) {
        	this.getModel().setValue(KEY_SCHCONFIG, null);
        }
	}
	
	@Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
		// 执行操作后
		FormOperate formOperate = (FormOperate) args.getSource();
		String opKey = formOperate.getOperateKey();
		switch (opKey) {
		case "save":
		case "submit":
			// Caches the subscriber id again once it has been saved.
			this.getPageCache().put("msgsubscriberid", this.getModel().getDataEntity().getString("msgsubscriber.id"));
			break;
		case "newentry":
			// No break here: after locking the rows, newentry falls through to reSortSeq so the
			// new row gets a sequence number.
			setAllPayrollActEnable();  // 新增行默认不可编辑
		case "deleteentry":
		case "moveentryup":
		case "moveentrydown":
			// Delete and move operations renumber all rows, e.g. after moving the third row up the
			// rows read 1, 2, 3 again.
			reSortSeq();
			break;
		case "audit":
		case "unsubmit":
		default:
			break;
		}
	}
	
	/**
     * 设置所有行工资薪酬列的可编辑性
     */
    private void setAllPayrollActEnable() {
        // Passes isPropChange false, so this sets edit state and rule type only and never clears a
        // row's rule.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (int index = 0; index < entryEntity.size(); index++) {
            this.setPayrollActEnable(index, false);
        }
    }
	
	//排序
	private void reSortSeq() {
        DynamicObjectCollection entObjs = this.getModel().getEntryEntity("entryentity");
        // Writes executeseq through the model by row index, giving numbers from 1 in current row
        // order.
        for (int i = 0; i < entObjs.size(); ++i) {
        	this.getModel().setValue("executeseq", Integer.valueOf(i + 1), i);
        }
    }
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		OperateOption op = OperateOption.create();
		// The result is compared as the string "Yes"; any other result, such as cancel, does
		// nothing for the first three cases.
		String result = evt.getResult().toString();
		String callBackId = evt.getCallBackId();
		switch (callBackId) {
		case "auditafterconfirm":
		case "auditconfirmchangeafterconfirm":
			if (result.equals("Yes")) {
				op.setVariableValue(AFTER_CONFIRM, "true");
				// Strips the suffix to get the operation to run again, e.g.
				// "auditconfirmchangeafterconfirm" becomes "auditconfirmchange"; the afterconfirm
				// variable makes preAuditValid return at once.
				this.getView().invokeOperation(callBackId.replace(AFTER_CONFIRM, ""), op);
			}
			break;
		case ENABLE_CONFIRM:
			if (result.equals("Yes")) {
				// With this variable set, enableConfirm takes its second-pass branch, which sets
				// the other enabled record to "0".
				op.setVariableValue(ENABLE_CONFIRM, "true");
				this.getView().invokeOperation("enable", op);
            }
			break;
		case DISABLE_PARAM_CONFIRM:
			if (result.equals("Yes")) {
				// With this variable set, disableConfirm skips its prompt and the disable
				// operation goes ahead.
				op.setVariableValue(DISABLE_PARAM_CONFIRM, "true");
				this.getView().invokeOperation("disable", op);
			}
			break;
		case MSG_SUBSCRIBER_CONFIRM:
            handleMsgSubscriberConfirm(evt);
            break;
		default:
			break;
		}
	}
	
	/**
     * 协作规则属性弹出F7
     * 
     * @param beforeF7SelectEvent-弹出F7事件
     * 
     * */
	private void showF7TargetObjectList(BeforeF7SelectEvent beforeF7SelectEvent) {
		
		// 已订阅业务事件为空时不能弹出F7
        IFormView view = this.getView();
        // Without a subscriber the rule list can't be filtered, so the F7 is cancelled.
        if (view.getModel().getValue(MSG_SUBSCRIBER) == null) {
            String msg = ResManager.loadKDString("请先选择“已订阅业务事件”。", "TaskRuleEdit_1", SWC_HPDI_FORMPLUGIN, new Object[0]);
            view.showTipNotification(msg);
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        
        // 业务类型为空时不能弹出F7
		int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
		Object bizType = this.getModel().getValue(BIZ_TYPE, entryCurrentRowIndex);
		// The instanceof test also catches an empty business type, since null is not an instance.
		if (!(bizType instanceof DynamicObject)) {
		    String msg = ResManager.loadKDString("请先选择“业务类型”。", "TaskRuleEdit_7", SWC_HPDI_FORMPLUGIN, new Object[0]);
			view.showTipNotification(msg);
			beforeF7SelectEvent.setCancel(true);
			return;
		}
		ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
	    setListShowParameter(beforeF7SelectEvent, showParameter, (DynamicObject) bizType);
				
	}
	
	/**
     * 设置协作规则属性F7的查询过滤条件
     * 
     * @param beforeF7SelectEvent-弹出F7事件
     * @param showParameter-F7界面参数
     * @param bizType-业务类型
     * 
     * */
	private void setListShowParameter(BeforeF7SelectEvent beforeF7SelectEvent,ListShowParameter showParameter, DynamicObject bizType) {
		
	    // 过滤条件：已审核、可用、已订阅业务事件、业务组织
	    QFilter filter1 = new QFilter("status", "=", "C");    
	    // Together with filter1, this keeps the rule list to audited ("C") and usable ("1") rules,
	    // as the comment above states.
	    QFilter filter2 = new QFilter("enable", "=", "1");    
	    long msgSubsriberId = this.getModel().getDataEntity().getLong(MSG_SUBSCRIBER_ID);    
	    // Lists only rules tied to the subscribed business event currently chosen on the header.
	    QFilter filter3 = new QFilter("msgsubscriber.id", "=", msgSubsriberId);  
	    
	    // 获取协作规则类型
	    long bizTypeId = bizType.getLong("id");
	    String collaRuleType = TaskRuleHelper.getCollaRuleType(bizTypeId);
        if (StringUtils.isEmpty(collaRuleType)) {
            getView().showTipNotification(
                    ResManager.loadKDString("暂不支持该业务类型，请重新选择。", "TaskRuleEdit_8",
                            SWC_HPDI_FORMPLUGIN, new Object[0]));
            beforeF7SelectEvent.setCancel(true);
        }
		// Adds the permission filter for the rule type's base data, based on the header's
		// createorg.
		QFilter createOrgFilter = SWCPermissionServiceHelper.getBaseDataFilter(collaRuleType, 
		        Long.valueOf(getModel().getDataEntity().getLong("createorg.id")));
		
		// Replaces any existing list filters with these four.
		showParameter.getListFilterParameter().setQFilters(Arrays.asList(filter1, filter2, filter3, createOrgFilter));
	    
	}
	
	/**
     * 已订阅业务事件属性改变时提示是否删除分录
     * 
     * */
    private void handleMsgSubscriberChanged(PropertyChangedArgs evt) {

        // 获取协作规则分录
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        
        // 分录为空时不进行提示
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        
        // A set flag means this change is the restore done by handleMsgSubscriberConfirm; the flag
        // is removed and no prompt is shown.
        if (StringUtils.isNotEmpty(this.getPageCache().get(IS_CANCEL))) {
            this.getPageCache().remove(IS_CANCEL);
            return;
        }
        
        DynamicObject newObj = (DynamicObject) evt.getChangeSet()[0].getNewValue();
        DynamicObject oldObj = (DynamicObject) evt.getChangeSet()[0].getOldValue();
        // 把原已订阅业务事件id存入页面缓存
        if (oldObj != null) {
            // Stored before the prompt so a cancel can put this id back; a change from empty
            // writes nothing here.
            this.getPageCache().put(MSGSUBSCRIBERID_CHANGED_CACHE_KEY, String.valueOf(oldObj.getLong("id")));
        }

        // Setting a value from empty or clearing it always prompts; between two values it prompts
        // only when the ids differ.
        if (newObj == null || oldObj == null) {
            this.getView().showConfirm(
                    ResManager.loadKDString("更改已订阅业务事件将清空协作规则设置，是否继续？",
                            "TaskRuleEdit_2", SWC_HPDI_FORMPLUGIN, new Object[0]), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(MSG_SUBSCRIBER_CONFIRM, this));
        } else {
            long newObjectId = newObj.getLong("id");
            long oldObjectId = oldObj.getLong("id");

            if (newObjectId != oldObjectId) {
                this.getView().showConfirm(
                        ResManager.loadKDString("更改已订阅业务事件将清空协作规则设置，是否继续？",
                                "TaskRuleEdit_2", SWC_HPDI_FORMPLUGIN, new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(MSG_SUBSCRIBER_CONFIRM, this));
            }
        }
        
    }
    
    /**
     * 已订阅业务事件属性修改确认
     * 
     * */
    private void handleMsgSubscriberConfirm(MessageBoxClosedEvent evt) {
        
        if (MessageBoxResult.Yes.equals(evt.getResult())) {
            // Confirming removes all rows, since their rules belong to the previous subscriber.
            this.getModel().deleteEntryData("entryentity");
        }
        else {
            // Set before the restoring setValue, whose propertyChanged call will consume the flag.
            this.getPageCache().put(IS_CANCEL, "true");
            String msgSubscriberId = this.getPageCache().get(MSGSUBSCRIBERID_CHANGED_CACHE_KEY);
            this.getModel().setValue(MSG_SUBSCRIBER, Long.valueOf(msgSubscriberId));
        }
    }
	
	/** 
     * 启用确认
     * 
     * */
	private void enableConfirm(BeforeDoOperationEventArgs args, FormOperate formOperate) {
		
		// Form id used both for loading the current record and for the helper that looks for a
		// conflicting record.
		String formId = getFormId();
		// 获取当前选中协作任务编排信息
		DynamicObject selectObject = TaskRuleHelper.getTaskRuleById(this.getModel().getValue("id"), formId);
		
		// 查询相同已订阅业务事件、相同业务组织并且启用状态的数据
		SWCDataServiceHelper anotherHelper = new SWCDataServiceHelper(formId);
		// Looks up the other record with the same subscribed business event and organization that
		// is enabled.
		DynamicObject anotherObject = TaskRuleHelper.getAnotherData(anotherHelper, selectObject,"1");
		
		// 不是二次弹窗则弹窗并取消
		if (!formOperate.getOption().tryGetVariableValue(ENABLE_CONFIRM, new RefObject<Object>())) {
			String status = this.getModel().getDataEntity().getString("status");
			// The first pass prompts only when such a record exists and the current record is
			// audited ("C"), then cancels; confirming runs enable again with the variable set.
			if (anotherObject != null && "C".equals(status)) {
				String name = selectObject.getString("createorg.name");
				String msgsubscriberName = selectObject.getString("msgsubscriber.name");
				String msg = ResManager.loadKDString("{0}下存在“{1}”的已审核且可用协作任务编排数据，是否替换？",
						"TaskRuleEdit_5", SWC_HPDI_FORMPLUGIN, new Object[] {name,msgsubscriberName});
				String submsg = ResManager.loadKDString("被替换数据的使用状态将更新为禁用，不可再被使用。",
						"TaskRuleEdit_6", SWC_HPDI_FORMPLUGIN, new Object[] {});
				this.getView().showConfirm(msg, submsg, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
						new ConfirmCallBackListener(ENABLE_CONFIRM));
				args.setCancel(true);
			}
	    // 是二次弹窗则获取数据，更新数据
		} else {
			// On the second pass the other record is set to "0" and saved before this record's
			// enable goes ahead.
			anotherObject.set("enable", "0");
			anotherHelper.updateOne(anotherObject);
		}
	}
	
	/** 
     * 禁用确认
     * 
     * */
	private void disableConfirm(BeforeDoOperationEventArgs args, FormOperate formOperate) {
		
		// Returns without prompting when the current record can't be loaded.
		String formId = getFormId();

		// 获取当前选中协作任务编排信息
		DynamicObject selectObject = TaskRuleHelper.getTaskRuleById(this.getModel().getValue("id"), formId);
		if (null == selectObject) {
			return;
		}
		// 暂存或已禁用的数据不弹窗
		if (selectObject.getString("status").equals("A")
				|| selectObject.getString("enable").equals("0")) {
			// As the comment above says, records with status "A" or enable "0" are disabled
			// without a prompt.
			return;
		}
		// 不是二次弹窗则弹窗并取消
		if (!formOperate.getOption().tryGetVariableValue(DISABLE_PARAM_CONFIRM, new RefObject<Object>())) {
			// 查询相同已订阅业务事件、相同业务组织并且启用状态的数据
			SWCDataServiceHelper anotherHelper = new SWCDataServiceHelper(formId);
			DynamicObject anotherObject = TaskRuleHelper.getAnotherData(anotherHelper, selectObject,"1");
			String status = this.getModel().getDataEntity().getString("status");
			// Prompts only when no other enabled record exists for the same subscriber and
			// organization and the current record is audited, i.e. when disabling leaves that
			// subscriber with no arrangement.
			if (anotherObject == null && "C".equals(status)) {
				String msg = ResManager.loadKDString("禁用该协作任务编排后，对应的订阅消息将无法使用协作任务编排。是否禁用？",
						"TaskRuleEdit_4", SWC_HPDI_FORMPLUGIN, new Object[] {});
				showConfirm(msg, DISABLE_PARAM_CONFIRM);
				args.setCancel(true);
			} 
		}
	}
	
	/** 获取界面id
     * 
     * */
	private String getFormId() {
		// Falls back to "hpdi_taskrule" when the show parameter has no form id; schPlanF7 compares
		// against the same value.
		String formId = this.getView().getFormShowParameter().getFormId();
		if (StringUtils.isEmpty(formId)) {
			formId = "hpdi_taskrule";
		}
		return formId;
	}
	
	/**
     * 审核前校验
     * 
     * */
	private void preAuditValid(BeforeDoOperationEventArgs args, FormOperate formOperate, String opKey) {
		
		// 点击二次弹窗后不进行审核前校验
		if (formOperate.getOption().tryGetVariableValue(AFTER_CONFIRM, new RefObject<Object>())) {
			// The second pass, started from confirmCallBack, skips the check so audit can go
			// ahead.
			return;
		}
		DynamicObject dataEntity = this.getModel().getDataEntity();
		// The boid value is passed to isRuleExist as selfId together with the subscriber and
		// organization ids.
		long selfId = dataEntity.getLong("boid");
		long msgsubscriberId = dataEntity.getLong(MSG_SUBSCRIBER_ID);
		long orgId = dataEntity.getLong("createorg.id");
		String name = dataEntity.getString("createorg.name");
		String msgsubscriberName = dataEntity.getString("msgsubscriber.name");
		// 查询相同已订阅业务事件、相同业务组织并且启用状态的数据
		if (TaskRuleHelper.isRuleExist(orgId, msgsubscriberId, selfId, getFormId())) {
			// On a conflict, audit is cancelled and the callback id is the operation key plus
			// "afterconfirm", so the matching operation runs again.
			args.setCancel(true);
			String msg = ResManager.loadKDString("{0}下存在“{1}”的已审核且可用协作任务编排数据，是否替换？",
					"TaskRuleEdit_5", SWC_HPDI_FORMPLUGIN, new Object[] { name, msgsubscriberName });
			String submsg = ResManager.loadKDString("被替换数据的使用状态将更新为禁用，不可再被使用。",
					"TaskRuleEdit_6", SWC_HPDI_FORMPLUGIN, new Object[] {});
			// 存在则弹窗提示
			this.getView().showConfirm(msg, submsg, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
					new ConfirmCallBackListener(opKey + AFTER_CONFIRM));
		}
	}
	
	/** 弹窗提示
     * 
     * */
	private void showConfirm(String msg, String confirmListener) {
		// Unlike the enable and audit prompts, this form has no sub-message.
		this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(confirmListener));
	}
	
	/** toolbar按钮可用性设置 */
	private void setBarToolEnable(Boolean flag) {
		// Enables or disables all four toolbar items in one call.
		this.getView().setEnable(flag,
				new String[] { BAR_TOOL, BAR_ADD_PAYROLLACTG, BAR_ADD_ADDENTRY, BAR_ADD_DELETEENTRY});
	}
	
	/** 定时方案过滤条件
	 * 
	 * */
	private void schPlanF7(BeforeF7SelectEvent event) {
		// Lists audited, enabled schedule plans whose useobj matches the preset id; the default
		// form uses PRE_DATA_TASK_RULE and any other form id uses PRE_DATA_TASK_ARRANGE.
		ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
		QFilter qFilter = new QFilter("status", "=", "C");
		qFilter.and("enable", "=", "1");
		long sysPresetId = SwcBizSchConfigConstants.PRE_DATA_TASK_RULE;
		if (!getFormId().equals("hpdi_taskrule")) {
			sysPresetId = SwcBizSchConfigConstants.PRE_DATA_TASK_ARRANGE;
		}
		qFilter.and("useobj", "=", Long.valueOf(sysPresetId));
		// setFilter replaces the list's filter with this one combined filter.
		param.getListFilterParameter().setFilter(qFilter); 
	}
}
