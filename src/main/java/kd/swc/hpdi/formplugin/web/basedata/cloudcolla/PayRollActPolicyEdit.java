/*
 * Form plugin for editing a payroll-act policy. The page holds a settype choice, a field rule
 * picked by F7, a rule list in the "entryrulelist" grid, and a default-result control.
 * afterBindData reads the form's custom parameters, derives the policy from the chosen field rule,
 * and fills the page through initPageValue, either from that policy or as a fresh numbered policy.
 * In "new" mode rules are added or edited in a modal "hpdi_ruledesignconfig" page, and the
 * CALLBACK_ADD_RULE close callback merges each returned rule into the grid by rule number. Before
 * result parameters reach the default-result control or the design page, addFilterToResult injects
 * QFilters into them, picked per parameter key and by whether the parent collaboration rule is
 * private.
 */
package kd.swc.hpdi.formplugin.web.basedata.cloudcolla;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.hr.metadata.form.control.Hint;
import kd.bos.ext.hr.ruleengine.controls.DefaultResult;
import kd.bos.ext.hr.ruleengine.controls.RuleControl;
import kd.bos.ext.hr.ruleengine.infos.ResultInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleResultInfo;
import kd.bos.ext.hr.ruleengine.utils.ParamsUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.swc.hpdi.business.cloudcolla.PayRollActGrpHelper;
import kd.swc.hpdi.business.cloudcolla.ResultControlHelper;
import kd.swc.hpdi.common.constants.PayRollActGrpConstants;
import kd.swc.hpdi.common.entity.HRPolicyEntity;
import kd.swc.hpdi.common.entity.HrRuleDesignEntity;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class PayRollActPolicyEdit extends AbstractFormPlugin
		implements HyperLinkClickListener, PayRollActGrpConstants, BeforeF7SelectListener {

	private static final Log LOGGER = LogFactory.getLog(PayRollActPolicyEdit.class);
	/**
	 * Control-strategy code that getQFilterByResultInfo treats as private; the checks there use
	 * the literal "7", which has the same value.
	 */
	public static final String CTRL_STRATEGY_PRIVATE = "7";
	public static final String FIELD_SET_TYPE = "settype";
	/**
	 * Used as the entity of the empty tips object in setRuleTips, and passed twice as the first
	 * two arguments of the prompt-content service call.
	 */
	public static final String ENTITY_HPDI_PAYROLLACTG_TIPS = "hpdi_payrollactgtips";

	/**
	 * Wires the toolbar buttons to itemClick, rule-number hyperlinks in the grid to
	 * hyperLinkClick, and F7 opening on fieldrule to beforeF7Select.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(new String[] { "ruletoolbar" });
		EntryGrid entryGrid = this.getView().getControl("entryrulelist");
		entryGrid.addHyperClickListener(this);
		BasedataEdit fieldRule = (BasedataEdit)this.getControl("fieldrule");
		fieldRule.addBeforeF7SelectListener(this);
	}

	/**
	 * 规则设置工具栏点击事件
	 * 
	 * @param evt
	 *            itemClickEvent
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		case "baraddrule":
			// 添加规则
			showRuleDesignPage(null);
			break;

		case "btndeleterule":
			// 删除规则
			deleteRuleEntry();
			break;
		}
	}

	/**
	 * Value changes drive the page: fieldrule sets policy, and policy in turn reloads the page
	 * values, so choosing a field rule refreshes everything in one chain.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs event) {
		String fieldKey = event.getProperty().getName();
		switch (fieldKey) {
		case "retrundefault":
			boolean newValue = (boolean) event.getChangeSet()[0].getNewValue();
			this.updateReturnDefaultValue(newValue);
			break;
		case "ruledate":
			// ruledate works as a one-shot input. The chosen date is pushed to the default-result
			// control as its trigger date, then the field is reset to null so the same date can be
			// picked again; the null reset comes back here and is skipped by the instanceof check.
			Object newDate = event.getChangeSet()[0].getNewValue();
			if (newDate instanceof Date) {
				DefaultResult control = getDefaultResultControl();
				updateRuleDate((Date) newDate, control);
				this.getModel().setValue("ruledate", null);
			}
			break;
		case FIELD_SET_TYPE:
			onSetTypeChanged(event);
			break;
		case "fieldrule":
			// A missing field rule or a rule without a policy reads as 0, which is turned into
			// null so the policy field is cleared rather than set to id 0.
			long policyId = getModel().getDataEntity().getLong("fieldrule.policy.id");
			getModel().setValue("policy", policyId == 0?null : policyId);
			break;
		case "policy":
			initPageValue(null);
			break;
		default:break;
		}

	}

	/**
	 * Clears without asking only when nothing would be lost: switching to "exist" with default
	 * result off and no rule rows, or switching to "new" with no field rule chosen. In every other
	 * case it asks first and passes the old settype as the confirm's custom value, so a cancel can
	 * restore it.
	 */
	private void onSetTypeChanged(PropertyChangedArgs event) {
		ChangeData changeData = event.getChangeSet()[0];
		String newValue = (String)changeData.getNewValue();
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		if ("exist".equalsIgnoreCase(newValue)) {
			boolean returnDefault = dataEntity.getBoolean("retrundefault");
			DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("entryrulelist");
			if (!returnDefault && CollectionUtils.isEmpty(entry)) {
				this.clearFieldRuleData();
				return;
			}
		}

		if ("new".equalsIgnoreCase(newValue) && dataEntity.getDynamicObject("fieldrule") == null) {
			this.clearFieldRuleData();
			return;
		}
		String oldValue = (String)changeData.getOldValue();
		this.getView().showConfirm(ResManager.loadKDString("切“配置方式”后，将清空“默认结果”和“规则信息”，是否继续？", "PayRollActPolicyEdit_1",
				"swc-hpdi-formplugin", new Object[0]), null, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
				new ConfirmCallBackListener("CALLBACK_SETTYPE_CHANGED", this), null, oldValue);
	}

	/**
	 * On Yes the rule data is cleared. On any other answer the old settype is written back inside
	 * beginInit/endInit, so no propertyChanged fires and the confirm does not reopen; updateView
	 * then pushes the restored value to the client, because init-mode writes are not refreshed on
	 * their own.
	 */
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		String callBackId = event.getCallBackId();
		if ("CALLBACK_SETTYPE_CHANGED".equalsIgnoreCase(callBackId)) {
			MessageBoxResult result = event.getResult();
			if (MessageBoxResult.Yes.equals(result)) {
				this.clearFieldRuleData();
			} else {
				String oldValue = (String)event.getCustomVaule();
				IDataModel model = this.getModel();
				model.beginInit();
				model.setValue(FIELD_SET_TYPE, oldValue);
				model.endInit();
				this.getView().updateView(FIELD_SET_TYPE);
			}
		}

	}

	/**
	 * Field rule, policy and rule rows are cleared in init mode, so the fieldrule and policy cases
	 * of propertyChanged do not run. Because of that, the three views are refreshed by hand.
	 * retrundefault is set last and outside init, so a change there goes through propertyChanged
	 * and rebuilds the default-result section after the layout is reapplied.
	 */
	private void clearFieldRuleData() {
		IDataModel model = this.getModel();
		String setType = model.getDataEntity().getString(FIELD_SET_TYPE);
		model.beginInit();
		model.setValue("fieldrule", null);
		model.setValue("policy", null);
		model.deleteEntryData("entryrulelist");
		// String.valueOf turns a null settype into "null", which never matches "new".
		if ("new".equalsIgnoreCase(String.valueOf(setType))) {
			String newPolicyNumber = PayRollActGrpHelper.newPolicyNumber();
			model.setValue("number", newPolicyNumber);
			model.setValue("name", newPolicyNumber);
		}

		model.endInit();
		this.getView().updateView("fieldrule");
		this.getView().updateView("policy");
		this.getView().updateView("entryrulelist");
		this.initPageLayout(null);
		model.setValue("retrundefault", false);
	}

	/**
	 * 规则名称超链接
	 * 
	 * @param evt
	 *            事件参数
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		// The clicked row index is passed on, so the design page opens pre-filled with that row's
		// rule.
		String fieldName = evt.getFieldName();
		int row = evt.getRowIndex();

		if (HRStringUtils.equals(fieldName, "rulenumber")) {
			// 规则设置
			showRuleDesignPage(row);
		}
	}

	/**
	 * Order matters here: the field rule and policy are set first, then the scene is given to the
	 * default-result control, then the layout is set by settype, then values are loaded, then the
	 * tips are fetched.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// The custom parameter map is cast to a fastjson JSONObject to use getString; frfieldrule
		// holds the id as a string, and an empty value leaves no field rule.
		JSONObject customParams = (JSONObject)formShowParameter.getCustomParams();
		customParams.getString("hrPolicy");
		String fieldRuleId = customParams.getString("frfieldrule");
		this.getModel().setValue("fieldrule", SWCStringUtils.isEmpty(fieldRuleId) ? null : Long.valueOf(fieldRuleId));
		this.getModel().setValue("policy", Long.valueOf(getModel().getDataEntity().getLong("fieldrule.policy.id")));
		getDefaultResultControl().setScene(String.valueOf(getSceneId()));
		this.initPageLayout(null);
		this.initPageValue(null);
		this.setRuleTips();
	}

	@Override
	public void afterCreateNewData(EventObject e) {

	}

	/**
	 * The schema comes from the resultSchemaStr custom parameter; when it is absent, it falls back
	 * to a JSON array holding one empty object. ResultControlHelper then loads schema, scene input
	 * parameters, value and page state ("view" or "edit") into the "defaultresultap" control.
	 */
	private void initDefaultResultControl(String value, String pageState) {

		String resultSchemaStr = MapUtils.getString(this.getView().getFormShowParameter().getCustomParams(),
				"resultSchemaStr", JSON.toJSONString(Collections.singleton(ImmutableMap.of())));

		ResultControlHelper.getInstance().updateResultControlData(this.getView(), "defaultresultap",
				JSON.parse(resultSchemaStr), ParamsUtil.getInputValueParamMap(getSceneId()), value, pageState);
	}

	/**
	 * The rule-info block is shown when isShowRuleList is absent, and hidden only when it is
	 * explicitly false.
	 */
	private void initRuleEntryVisible() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = formShowParameter.getCustomParams();
		Boolean isSetRule = MapUtils.getBoolean(customParams, "isShowRuleList", Boolean.TRUE);
		this.getView().setVisible(isSetRule, new String[] { "ruleinfo" });
	}

	/**
	 * Only CALLBACK_ADD_RULE is handled. A close that returns no HrRuleDesignEntity, or one with
	 * an empty rule number, changes nothing. Otherwise the rule is upserted by number: with rows
	 * [R1, R2], a returned R2 overwrites row 1, while R3 gets a new row 2. Each row stores both
	 * the raw and the formatted condition and result.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if ("CALLBACK_ADD_RULE".equals(actionId)) {
			Object returnData = closedCallBackEvent.getReturnData();
			if (!(returnData instanceof HrRuleDesignEntity)
					|| StringUtils.isEmpty(((HrRuleDesignEntity)returnData).getRuleNumber())) {
				return;
			}
			HrRuleDesignEntity rule = (HrRuleDesignEntity)returnData;
			Integer index = isRuleNumberExist(rule.getRuleNumber());
			IDataModel dataModel = this.getModel();
			if (index < 0) {
				index = dataModel.createNewEntryRow("entryrulelist");
			}
			dataModel.setValue("rulenumber", rule.getRuleNumber(), index);
			dataModel.setValue("rulename", rule.getRuleName(), index);
			dataModel.setValue("filtercondition", rule.getFilterCondition(), index);
			dataModel.setValue("filterconditionstr", PayRollActGrpHelper.formatRuleConditionInfo(rule.getFilterCondition()),
					index);
			dataModel.setValue("filterresult", rule.getFilterResult(), index);
			dataModel.setValue("filterresultstr", PayRollActGrpHelper.formatRuleResultInfo(rule.getFilterResult()),
					index);
		}
	}

	/**
	 * CLIENT_CALLBACK_UPDATE_F7_FILTER re-reads the control's current value, re-injects the F7
	 * filters, and reloads the control: read-only for "exist", editable otherwise.
	 */
	@Override
	public void clientCallBack(ClientCallBackEvent e) {
		super.clientCallBack(e);
		String name = e.getName();
		if ("CLIENT_CALLBACK_UPDATE_F7_FILTER".equalsIgnoreCase(name)) {
			DefaultResult defaultResultControl = getDefaultResultControl();
			if (defaultResultControl != null) {
				String value = defaultResultControl.getValue();
				String filterStr = this.addFilterToResult(value);
				String setType = this.getModel().getDataEntity().getString(FIELD_SET_TYPE);
				this.initDefaultResultControl(filterStr, "exist".equalsIgnoreCase(setType) ? "view" : "edit");
			}
		}

		if ("UPDATE_RESULT_STATE".equalsIgnoreCase(name)) {
		}

	}

	/**
	 * 更新规则触发时间
	 * 
	 * @param date
	 *            date
	 * @param controls
	 *            controls
	 */
	private void updateRuleDate(Date date, RuleControl... controls) {
		// 设置触发时间
		if (controls == null || controls.length < 1 || null == date) {
			return;
		}
		// A date format cached under "ruleDateFormat" takes priority; without one the default date
		// format is used. The same string is then given to every control passed in.
		String dateFormat = this.getView().getPageCache().get("ruleDateFormat");
		String value;
		if (SWCStringUtils.isEmpty(dateFormat)) {
			value = SWCDateTimeUtils.formatDate(date);
		} else {
			value = SWCDateTimeUtils.format(date, dateFormat);
		}
		for (RuleControl ruleControl : controls) {
			ruleControl.setDate(value);
		}
	}

	/**
	 * When switched on, the policy's own results take priority over the resultParamStr custom
	 * parameter, and whichever is chosen gets filters injected. When switched off, the control is
	 * reloaded with an empty string.
	 */
	private void updateReturnDefaultValue(boolean newValue) {
		String controlValue = "";
		if (newValue) {
			// 打开，获取传入的默认结果
			String customParam = (String)this.getView().getFormShowParameter().getCustomParam("resultParamStr");
			String policyResult = this.getModel().getDataEntity().getString("policy.results");
			if (!SWCStringUtils.isEmpty(policyResult)) {
				customParam = policyResult;
			}
			if (!SWCStringUtils.isEmpty(customParam)) {
				controlValue = addFilterToResult(customParam);
			}
		}
		this.setReturnDefaultVisible(newValue, controlValue);
	}

	/**
	 * 根据F7参数给结果参数数据添加过滤条件
	 *
	 * @param customParam
	 *            结果参数
	 * @return 添加后的结果参数
	 */
	private String addFilterToResult(String customParam) {
		// Empty input, a result with no entries, or a JSON parse failure (logged) all return the
		// input unchanged. Otherwise each result entry whose parameter yields QFilters gets them
		// serialized into its filters, and the whole structure is re-serialized. Entries that
		// yield none keep their existing filters.
		if (SWCStringUtils.isEmpty(customParam)) {
			return customParam;
		}

		try {
			RuleResultInfo cast = (RuleResultInfo)SWCJSONUtils.cast(customParam, RuleResultInfo.class, true);
			List<ResultInfo> resultList = cast.getResultList();
			if (CollectionUtils.isEmpty(resultList)) {
				return customParam;
			}

			for (ResultInfo resultInfo : resultList) {
				List<QFilter> qFilterByResultInfo = this.getQFilterByResultInfo(resultInfo);

				if (CollectionUtils.isEmpty(qFilterByResultInfo)) {
					continue;
				}

				resultInfo.setFilters(SWCJSONUtils.toString(qFilterByResultInfo));
			}
			return SWCJSONUtils.toString(cast);

		} catch (IOException e) {
			PayRollActPolicyEdit.LOGGER.info("[payrollacttpl] parse json error.", e);
		}
		return customParam;
	}

	/**
	 * 获取结果参数的QFilter
	 *
	 * @param resultInfo
	 * @return List<QFilter>
	 */
	private List<QFilter> getQFilterByResultInfo(ResultInfo resultInfo) {
		// Returns no filters when the result has no parameter or when the page has no parent view.
		// createOrg is read from the custom parameters as a string of a long.
		String param = resultInfo.getParam();
		if (SWCStringUtils.isEmpty(param)) {
			return Collections.emptyList();
		}

		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// 授权组织
		String orgIdStr = (String)customParams.get("createOrg");
		Long orgId = Long.valueOf(orgIdStr);

		// 协同规则页面FormId
		IFormView parentView = this.getView().getParentView();
		if (parentView == null) {
			return Collections.emptyList();
		}

		String formId = parentView.getFormShowParameter().getFormId();

		// 控制策略-私有
		String ctrlStrategy = "7";
		if (this.allCollaRuleEntityNumber().contains(formId)) {
			ctrlStrategy = parentView.getModel().getDataEntity().getString("ctrlstrategy");
		}
		List<QFilter> result;
		if ("7".equals(ctrlStrategy)) {
			result = this.getPrivateFilter(param, orgId);
		} else {
			result = this.getNonPrivateFilter(param, orgId);
		}
		return result;
	}

	/**
	 * 所有协同规则实体编码
	 * 
	 * @return 所有协同规则实体编码
	 */
	private Set<String> allCollaRuleEntityNumber() {
		// Form ids of the parent pages whose ctrlstrategy field is consulted.
		return ImmutableSet.of("hpdi_collarulecdm", "hpdi_collarulecsi", "hpdi_collarulesal", "hpdi_collaruletax");
	}

	/**
	 * The parent form id is the form against which organisation permissions are checked in both
	 * filter builders; it is null when there is no parent.
	 */
	private String getParentPageFormId() {
		IFormView parentView = this.getView().getParentView();
		if (parentView == null) {
			return null;
		}
		return parentView.getFormShowParameter().getFormId();
	}
	/**
	 * f7 点击事件
	 *
	 * @param event
	 *            beforeF7SelectEvent
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		// The F7 list of field rules is narrowed to rows matching scene, trigger, payroll act and
		// field key from the custom parameters, ANDed with the base-data organisation filter for
		// createOrg.
		final String fieldKey = event.getProperty().getName();
		if ("fieldrule".equalsIgnoreCase(fieldKey)) {
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			Long createOrg = MapUtils.getLong(customParams, "createOrg");
			QFilter sceneFilter = new QFilter("scene.id", "=", MapUtils.getLong(customParams, "sceneId"));
			QFilter triggerFilter = new QFilter("triggercolla.id", "=", MapUtils.getLong(customParams, "triggerId"));
			QFilter payRollActFilter = new QFilter("payrollact.id", "=", MapUtils.getLong(customParams, "payRollActId"));
			QFilter fieldNumberFilter = new QFilter("fieldkey", "=", MapUtils.getString(customParams, "fieldNumber"));
			QFilter orgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hpdi_fieldrule", createOrg);
			event.addCustomQFilter(sceneFilter.and(triggerFilter).and(fieldNumberFilter).and(orgFilter).and(payRollActFilter));
		}
	}


	/**
	 * Private strategy: permissions are checked in the "hsas" app. Parameter keys are compared
	 * lower-cased, with Locale.ROOT so the result does not depend on the server locale; the case
	 * labels must therefore be lower case. An unknown key returns an empty list, so
	 * addFilterToResult leaves that entry untouched.
	 */
	private List<QFilter> getPrivateFilter(String param, Long orgId) {
		LOGGER.info("[payrollactg] policy page get createOrg = {} ", orgId);
		HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("hsas", this.getParentPageFormId());
		boolean isAllOrgPermission = permOrgs.hasAllOrgPerm();
		// An always-true condition stands in for the organisation filter when the user has
		// all-organisation permission, so each list keeps the same shape.
		QFilter all = new QFilter("1", "=", 1);
		switch (param.toLowerCase(Locale.ROOT)) {
		case "hsas_salaryfile.hsas_salaryfile.payrollgroup.id":
			// 薪资核算组
			return Arrays.asList(new QFilter("org", "=", orgId), this.getEnableQFilter(),
					this.getStatusQFilter());
		case "hsas_salaryfile.hsas_salaryfile.empgroup.id":
			// 人员类型
			return Collections.singletonList(getEmpGroupQfilter("hsas"));
		case "hsas_salaryfile.hsas_salaryfile.salarycalcstyle.id":
			// 薪酬算法类别
			SWCDataServiceHelper orm = new SWCDataServiceHelper("hsas_salarycalcstyle");
			// Allowed calculation styles are queried up front and passed on as an explicit id
			// list. A null result becomes a condition that matches nothing; an empty array gives
			// an "in" over an empty list.
			DynamicObject[] dynamicObjects = orm
					.queryOriginalArray("id",
							new QFilter[] { SWCPermissionServiceHelper.getBaseDataFilter("hsas_salarycalcstyle",
									orgId), this.getEnableQFilter(), this.getStatusQFilter() });
			if (dynamicObjects == null) {
				return Collections.singletonList(new QFilter("1", "=", 2));
			}
			return Collections.singletonList(new QFilter("id", "in", Arrays.stream(dynamicObjects)
					.map(item -> item.getLong("id")).collect(Collectors.toList())));
		case "itc_taxfile.itc_taxfile.empgroup.id":
			// 人员类型--个税
			return Collections.singletonList(getEmpGroupQfilter("itc"));

		case "hcdm_adjfileinfo.hcdm_adjfileinfo.empgroup.id":
			// 人员类型--调整单
			return Collections.singletonList(getEmpGroupQfilter("hcdm"));
		case "itc_taxfile.itc_taxfile.taxunit.id":
			// 个税申报义务人
			return Arrays.asList(this.getEnableQFilter(), this.getStatusQFilter());
		case "itc_taxfile.itc_taxfile.org.id":
			// 组织
			return Arrays.asList(new QFilter("fishrtax", "=", "1"),
					isAllOrgPermission ? all : new QFilter("id", "in", permOrgs.getHasPermOrgs()));
		case "hcsi_sinsurfile.hcsi_sinsurfile.empgroup.id":
			// 人员类型--社保
			return Collections.singletonList(getEmpGroupQfilter("hcsi"));
		case "hcsi_sinsurfile.hcsi_sinsurfile.welfarepayer.id":
			// 福利发放主体
			return Arrays.asList(this.getEnableQFilter(), this.getStatusQFilter(),
					isAllOrgPermission ? all : new QFilter("org", "in", permOrgs.getHasPermOrgs()));
		case "hcsi_sinsurfile.hcsi_sinsurfile.welfarepayertheory.id":
			// 法定福利主体
			return Arrays.asList(this.getEnableQFilter(), this.getStatusQFilter(),
					isAllOrgPermission ? all : new QFilter("org", "in", permOrgs.getHasPermOrgs()));
		case "hsas_personchange.hsas_personchange.changereason.id":
			// 异动原因（公共）
			return Arrays.asList(this.getEnableQFilter(), this.getStatusQFilter(),
					new QFilter("bussinessfield.id", "!=", 107010L));
		default:
			return Collections.emptyList();
		}
	}

	/**
	 * 获取人员组
	 * 
	 * @param appNumber
	 *            应用
	 * @return 人员组Qfilter
	 */
	private QFilter getEmpGroupQfilter(String appNumber) {
		// A null or empty group list from the permission service still yields an "in" filter,
		// built from an empty list.
		List<Long> empGroupByAppNumber = SWCPermissionServiceHelper.getEmpgroupByAppNumber(appNumber);
		if (CollectionUtils.isEmpty(empGroupByAppNumber)) {
			return new QFilter("id", "in", Collections.emptyList());
		} else {
			return new QFilter("id", "in", empGroupByAppNumber);
		}
	}

	/**
	 * Non-private strategy: permissions are checked in the "hpdi" app. It differs from the private
	 * branch in three ways: payroll groups are limited to all permitted organisations rather than
	 * createOrg; employee groups, apart from the adjustment-file key, are limited by a
	 * business-field id per file type instead of app groups; and calculation styles are filtered
	 * by the permitted organisation set.
	 */
	private List<QFilter> getNonPrivateFilter(String param, Long orgId) {
		LOGGER.info("[payrollactg] policy page get createOrg = {} ", orgId);
		HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("hpdi", this.getParentPageFormId());
		boolean isAllOrgPermission = permOrgs.hasAllOrgPerm();
		QFilter all = new QFilter("1", "=", 1);
		switch (param.toLowerCase(Locale.ROOT)) {
		case "hsas_salaryfile.hsas_salaryfile.payrollgroup.id":
			// 薪资核算组
			isAllOrgPermission = permOrgs.hasAllOrgPerm();
			return Arrays.asList(
					isAllOrgPermission ? all : new QFilter("org", "in", permOrgs.getHasPermOrgs()),
					this.getEnableQFilter(), this.getStatusQFilter());
		case "hsas_salaryfile.hsas_salaryfile.empgroup.id":
			// 人员类型
			return Arrays.asList(new QFilter("bussinessfield", "=", 107010L), this.getEnableQFilter(),this.getStatusQFilter());
		case "hsas_salaryfile.hsas_salaryfile.salarycalcstyle.id":
			// 薪酬算法类别
			SWCDataServiceHelper orm = new SWCDataServiceHelper("hsas_salarycalcstyle");
			DynamicObject[] dynamicObjects = orm.queryOriginalArray("id",
					new QFilter[] {
							isAllOrgPermission ? all
									: SWCPermissionServiceHelper.getBaseDataFilter("hsas_salarycalcstyle",
											permOrgs.getHasPermOrgs(), true),
							this.getEnableQFilter(), this.getStatusQFilter() });
			if (dynamicObjects == null) {
				return Collections.singletonList(new QFilter("1", "=", 2));
			}
			return Collections.singletonList(new QFilter("id", "in", Arrays.stream(dynamicObjects)
					.map(item -> item.getLong("id")).collect(Collectors.toList())));
		case "itc_taxfile.itc_taxfile.empgroup.id":
			// 人员类型
			return Arrays.asList(new QFilter("bussinessfield", "=", 107030L), this.getEnableQFilter(),
					this.getStatusQFilter());
		case "itc_taxfile.itc_taxfile.taxunit.id":
			// 个税申报义务人
			return Arrays.asList(this.getEnableQFilter(), this.getStatusQFilter());
		case "itc_taxfile.itc_taxfile.org.id":
			// 组织
			return Arrays.asList(new QFilter("fishrtax", "=", "1"),
					isAllOrgPermission ? all : new QFilter("id", "in", permOrgs.getHasPermOrgs()));
		case "hcsi_sinsurfile.hcsi_sinsurfile.empgroup.id":
			// 人员类型--社保
			return Arrays.asList(new QFilter("bussinessfield", "=", 107050L), this.getEnableQFilter(),
					this.getStatusQFilter());
		case "hcsi_sinsurfile.hcsi_sinsurfile.welfarepayer.id":
			// 福利发放主体
			return Arrays.asList(this.getEnableQFilter(), this.getStatusQFilter(),
					isAllOrgPermission ? all : new QFilter("org", "in", permOrgs.getHasPermOrgs()));
		case "hcsi_sinsurfile.hcsi_sinsurfile.welfarepayertheory.id":
			// 法定福利主体
			return Arrays.asList(this.getEnableQFilter(), this.getStatusQFilter(),
					isAllOrgPermission ? all : new QFilter("org", "in", permOrgs.getHasPermOrgs()));
		case "hsas_personchange.hsas_personchange.changereason.id":
			// 异动原因（公共）
			return Arrays.asList(this.getEnableQFilter(), this.getStatusQFilter(),
					new QFilter("bussinessfield.id", "!=", 107010L));
			case "hcdm_adjfileinfo.hcdm_adjfileinfo.empgroup.id":
			// 人员类型--调整单
			return Collections.singletonList(getEmpGroupQfilter("hcdm"));
		default:
			return Collections.emptyList();
		}
	}

	/**
	 * 只查询启用数据过滤条件
	 * 
	 * @return enable filter
	 */
	private QFilter getEnableQFilter() {
		// Compares against the string "1", not a boolean.
		return new QFilter("enable", "=", "1");
	}

	/**
	 * 只查询可用数据过滤条件
	 *
	 * @return status filter
	 */
	private QFilter getStatusQFilter() {
		// Compares against the status code "C" as a string.
		return new QFilter("status", "=", "C");
	}

	/**
	 * Deletes every selected row at once; with no selection the index array is empty.
	 */
	private void deleteRuleEntry() {
		EntryGrid control = (EntryGrid)this.getControl("entryrulelist");
		int[] selectRows = control.getSelectRows();
		this.getView().getModel().deleteEntryRows("entryrulelist", selectRows);
	}

	/**
	 * 规则设置
	 */
	private void showRuleDesignPage(Integer row) {
		// Opens the design page as a modal. In "exist" mode it is forced to view status; otherwise
		// it inherits this form's status. The closing result is handled in closedCallBack under
		// CALLBACK_ADD_RULE.
		BillShowParameter billShowParameter = new BillShowParameter();
		billShowParameter.setCaption(ResManager.loadKDString("规则设置", "PayRollActPolicyEdit_0", "swc-hpdi-formplugin"));
		billShowParameter.setCustomParams(this.getParaMap(row));
		billShowParameter.setFormId("hpdi_ruledesignconfig");
		billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		String setType = getModel().getDataEntity().getString(FIELD_SET_TYPE);
		if ("exist".equalsIgnoreCase(setType)) {
			billShowParameter.setStatus(OperationStatus.VIEW);
		} else {
			billShowParameter.setStatus(this.getView().getFormShowParameter().getStatus());
		}
		billShowParameter.setCloseCallBack(new CloseCallBack(this, "CALLBACK_ADD_RULE"));
		this.getView().showForm(billShowParameter);
	}

	/**
	 * 获取para
	 *
	 * @return param
	 */
	private Map<String, Object> getParaMap(Integer row) {
		// Parameters for the design page: the scene, the rule being edited, the result parameters
		// with filters injected, and the schema passed through unchanged.
		Map<String, Object> param = new HashMap<>(16);
		param.put("sceneId", getSceneId());
		param.put("hrRule", this.getRule(row));

		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String resultParamStr = MapUtils.getString(customParams, "resultParamStr");
		String resultSchemaStr = MapUtils.getString(customParams, "resultSchemaStr");
		param.put("resultParamStr", addFilterToResult(resultParamStr));
		param.put("resultSchemaStr", resultSchemaStr);
		return param;
	}

	/**
	 * 获取规则
	 * 
	 * @return HrRuleDesignEntity
	 */
	private HrRuleDesignEntity getRule(Integer row) {
		// With a row index the rule is copied from that grid row, and its stored result is
		// re-filtered so the design page sees current F7 filters rather than those saved with the
		// row.
		HrRuleDesignEntity rule = new HrRuleDesignEntity();
		if (null != row) {
			DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryrulelist", row);
			rule.setRuleNumber(entryRowEntity.getString("rulenumber"));
			rule.setRuleName(entryRowEntity.getString("rulename"));
			rule.setFilterCondition(entryRowEntity.getString("filtercondition"));
			rule.setFilterResult(this.addFilterToResult(entryRowEntity.getString("filterresult")));
		}
		return rule;
	}

	/**
	 * 添加规则时，判断当前策略信息是否已存在相同规则编号的规则行
	 *
	 * @param ruleNumber
	 *            规则编号
	 * @return 已存在规则索引（-1为不存在）
	 */
	private Integer isRuleNumberExist(String ruleNumber) {
		// Returns the index of the first row whose number matches, or -1 when the number is empty,
		// there are no rows, or nothing matches. For rows [A, B], looking up B returns 1.
		Integer result = -1;
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryrulelist");
		if (StringUtils.isEmpty(ruleNumber) || CollectionUtils.isEmpty(entryEntity)) {
			return result;
		}
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject dynamicObject = entryEntity.get(i);
			String number = dynamicObject.getString("rulenumber");
			if (ruleNumber.equals(number)) {
				return i;
			}
		}
		return result;
	}

	/**
	 * 设置默认结果区域可见性
	 * 
	 * @param visible visible
	 */
	private void setReturnDefaultVisible(boolean visible, String controlValue) {
		// The control is reloaded even when the section is being hidden, so that it never keeps a
		// stale value.
		this.getView().setVisible(visible, new String[] { "flexreturndefault" });

		String setType = this.getModel().getDataEntity().getString(FIELD_SET_TYPE);
		this.initDefaultResultControl(controlValue, "exist".equalsIgnoreCase(setType) ? "view" : "edit");
	}

	/**
	 * "new" makes the rule block editable, shows the toolbar and hides the optional field rule.
	 * Any other settype disables the rule block and shows the field rule, which is mandatory only
	 * when the isMustInput custom parameter equals "true", ignoring case; an absent value means
	 * optional.
	 */
	private void initPageLayout(HRPolicyEntity policyObject) {
		this.initRuleEntryVisible();
		String setType = this.getModel().getDataEntity().getString(FIELD_SET_TYPE);
		if ("new".equalsIgnoreCase(setType)) {
			this.getView().setEnable(Boolean.TRUE, "flexfieldrule");
			this.getView().setVisible(Boolean.TRUE, "ruletoolbar");
			this.getView().setVisible(Boolean.FALSE, "fieldrule");
			BasedataEdit fieldRuleControl = this.getControl("fieldrule");
			fieldRuleControl.setMustInput(false);
		} else {
			this.getView().setEnable(Boolean.FALSE, "flexfieldrule");
			this.getView().setVisible(Boolean.FALSE, "ruletoolbar");
			this.getView().setVisible(Boolean.TRUE, "fieldrule");
			BasedataEdit fieldRuleControl = this.getControl("fieldrule");

			Boolean isMustInput = Boolean.valueOf((String)this.getView().getFormShowParameter().getCustomParam("isMustInput"));
			fieldRuleControl.setMustInput(isMustInput);
		}
	}

	private void resetLayoutAndValue(String setType) {

	}

	/**
	 * Without an explicit policy, the model's policy is converted; when there is none, or the
	 * conversion gives null, the page is set up as a new policy.
	 */
	private void initPageValue(HRPolicyEntity policyObject) {
		if (policyObject == null) {
			DynamicObject policy = this.getModel().getDataEntity().getDynamicObject("policy");
			policyObject = PayRollActGrpHelper.convertBrmPolicyDynamicToHrPolicy(policy);
		}
		if (policyObject == null) {
			this.setNewPageValue();
		} else {
			this.setUpdatePageValue(policyObject);
		}
	}

	/**
	 * Runs only when both entityObject and fieldNumber are passed. An empty tips object carrying
	 * the entity and field number is sent to the hrcs prompt-content service. Non-empty lines are
	 * joined with the line separator, e.g. ["a", "", "b"] becomes "a" and "b" on two lines. The
	 * hint and its panel are hidden when nothing remains.
	 */
	private void setRuleTips() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String entityObjectId = (String)customParams.get("entityObject");
		String fieldNumber = (String)customParams.get("fieldNumber");
		if (SWCStringUtils.isEmpty(entityObjectId) || SWCStringUtils.isEmpty(fieldNumber)) {
			return;
		}
		SWCDataServiceHelper orm = new SWCDataServiceHelper(ENTITY_HPDI_PAYROLLACTG_TIPS);
		SWCDataServiceHelper bosEntityOrm = new SWCDataServiceHelper("bos_entityobject");
		// 获取实体信息
		DynamicObject entityObject = bosEntityOrm.queryOne(entityObjectId);
		// 获取提示信息
		DynamicObject tipsObject = orm.generateEmptyDynamicObject();
		tipsObject.set("entityobject", entityObject);
		tipsObject.set("fieldnumber", fieldNumber);
		List<String> tipsResult = (List<String>)SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSService", "queryPromptContent",
				new Object[] { ENTITY_HPDI_PAYROLLACTG_TIPS, ENTITY_HPDI_PAYROLLACTG_TIPS, tipsObject });
		Hint hintAp = this.getControl("ruletips");
		if (CollectionUtils.isEmpty(tipsResult)) {
			this.getView().setVisible(Boolean.FALSE, "ruletips", "tipsflex");
			return;
		}
		String tips = tipsResult.stream().filter(SWCStringUtils::isNotEmpty).collect(Collectors.joining(System.lineSeparator()));
		this.getView().setVisible(!SWCStringUtils.isEmpty(tips), "ruletips", "tipsflex");
		if (!SWCStringUtils.isEmpty(tips)) {
			hintAp.setConent(tips);
		}
	}

	/**
	 * The generated number serves as both number and name and is set in init mode, so no change
	 * events fire. The rule rows are then cleared, the default result is turned off and its
	 * section hidden.
	 */
	private void setNewPageValue() {

		DefaultResult defaultResultControl = getDefaultResultControl();
		String newPolicyNumber = PayRollActGrpHelper.newPolicyNumber();
		IDataModel model = this.getModel();
		model.beginInit();
		this.getModel().setValue("number", newPolicyNumber);
		this.getModel().setValue("name", newPolicyNumber);
		model.endInit();
		this.getModel().deleteEntryData("entryrulelist");
		this.getModel().setValue("retrundefault", false);
		this.getView().setVisible(Boolean.FALSE, "flexreturndefault");

	}

	/**
	 * Name and number are written in init mode and refreshed by hand. The rule list is rebuilt
	 * before retrundefault is set for real, so the default result is loaded after the rules.
	 */
	private void setUpdatePageValue(HRPolicyEntity policyObject) {

		DefaultResult defaultResultControl = getDefaultResultControl();
		IDataModel model = this.getModel();
		model.beginInit();
		model.setValue("name", policyObject.getName());
		model.setValue("number", policyObject.getNumber());
		this.getModel().setValue("retrundefault", !policyObject.getIsDefaultResult());
		model.endInit();
		this.getView().updateView("name");
		this.getView().updateView("number");

		// 按优先级组织规则列表
		this.initEntryRuleList(policyObject);

		// retrundefault was set to the opposite value above, so this assignment is always a real change.
		// propertyChanged then runs updateReturnDefaultValue and rebuilds the default result
		// control from the policy.
		this.getModel().setValue("retrundefault", policyObject.getIsDefaultResult());
		this.getView().setVisible(policyObject.getIsDefaultResult(), "flexreturndefault");

	}

	private DefaultResult getDefaultResultControl() {
		return this.getControl("defaultresultap");
	}

	/**
	 * The scene id is expected as a Long in the custom parameters; when absent, the result is
	 * null.
	 */
	private Long getSceneId() {
		return (Long)this.getView().getFormShowParameter().getCustomParam("sceneId");
	}

	/**
	 * Rows are rebuilt in bulk: the grid is cleared, one TableValueSetter row is filled per rule
	 * in list order with seq taken from the rule's order, and all rows are created in one call
	 * inside init mode, so no per-field change events fire. Rules with orders 3 and 1 become rows
	 * 0 and 1 with seq 3 and 1, without re-sorting.
	 */
	private void initEntryRuleList(HRPolicyEntity policy) {
		IDataModel model = this.getModel();
		// 按优先级组织规则列表
		model.deleteEntryData("entryrulelist");

		List<HrRuleDesignEntity> entryRuleList = policy.getEntryRuleList();
		AbstractFormDataModel dataModel = (AbstractFormDataModel)this.getModel();
		dataModel.beginInit();
		TableValueSetter setter = new TableValueSetter(new String[0]);
		for (int i = 0; i < entryRuleList.size(); i++) {
			HrRuleDesignEntity rule = (HrRuleDesignEntity)entryRuleList.get(i);

			setter.set("filtercondition", rule.getFilterCondition(), i);
			setter.set("filterconditionstr", PayRollActGrpHelper.formatRuleConditionInfo(rule.getFilterCondition()), i);
			setter.set("filterresult", rule.getFilterResult(), i);
			setter.set("filterresultstr", PayRollActGrpHelper.formatRuleResultInfo(rule.getFilterResult()), i);

			setter.set("rulename", rule.getRuleName(), i);
			setter.set("rulenumber", rule.getRuleNumber(), i);
			setter.set("seq", rule.getRuleOrder(), i);
		}
		dataModel.batchCreateNewEntryRow("entryrulelist", setter);
		dataModel.endInit();
	}
}
