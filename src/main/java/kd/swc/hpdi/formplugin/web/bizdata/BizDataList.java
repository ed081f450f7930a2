/*
 * Backs the business-data report list: it narrows list queries and lookup choices by organisation
 * permission and data rules, checks row statuses before the abandon, push-to-payroll and rollback
 * operations, marks rows that have operation history, and opens linked bills and records from
 * hyperlink cells. The push and rollback checks cancel the first run of an operation and show a
 * confirmation; confirmCallBack or closedCallBack then runs the same operation again with
 * AFTER_CONFIRM_CALLBACK set, so the check returns early and the operation goes ahead.
 * beforePackageData fills relationMap for the current page, and packageData reads it cell by cell.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ListVisible;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.swc.hpdi.common.events.bizdata.BizDataHyperLinkClickArgs;
import kd.sdk.swc.hpdi.formplugin.extpoint.bizdata.IBizDataListExtPlugin;
import kd.swc.hpdi.business.HPDIResMgrBusiness;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSecurityServiceHelper;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.ArrayUtils;

/**
 * 业务数据提报
 *
 */
public class BizDataList extends AbstractListPlugin {

	/**
	 * Form id of the confirmation dialog opened by beforeCalSalary; the same string is the close
	 * callback action id that closedCallBack matches.
	 */
	private static final String HPDI_TRANSALARY_CONFIRM = "hpdi_transalaryconfirm";

	//确认回调
	private static final String AFTER_CONFIRM_CALLBACK = "after_confirm_callback";

	/**
	 * Passed as batchop_batchsize when push-to-payroll runs again after the confirmation form;
	 * this replaces the default of 500 that beforeDoOperation sets only when no batch size is
	 * present.
	 */
	private static final String DATA_LIMIT_SHOW_PROCESS = "1000";

	private static final Log LOGGER = LogFactory.getLog(BizDataList.class);

	/**
	 * Maps a bizdatacode to whether operation-history records exist for it; written in
	 * beforePackageData and read for every relationrecord cell in packageData, so a code missing
	 * from the map counts as false.
	 */
	private Map<String, Boolean> relationMap = new HashMap<>(16);

	@Override
	public void beforeBindData(EventObject evt) {
		super.beforeBindData(evt);
	}

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Fixes the person number and name columns in the grid for every list form that uses this
        // plugin.
        args.getListColumn("empposorgrel.person.number").setFixed(true);
		args.getListColumn("empposorgrel.person.name").setFixed(true);
		String billFormId = ((ListView) getView()).getBillFormId();
		// Only the non-cycle business data list hides the expiry date column; other bill forms
		// keep it.
		if("hpdi_notcirclebizdata".equals(billFormId)){
			args.getListColumn("expirydate").setVisible(ListVisible.NOT.getVisible());
		}

	}

	@Override
	public void filterColumnSetFilter(SetFilterEvent args) {
		super.filterColumnSetFilter(args);
		String fieldName = args.getFieldName();
		List<QFilter> filters = args.getQFilters();
		// Only the business item group name column gets extra filters; any other field keeps the
		// filters it arrived with.
		switch (fieldName) {
            case "bizitemgroup.name":
            	//过滤业务项组类型
                QFilter filter = new QFilter("modeltype", QFilter.equals, "1");
                filters.add(filter);
                //调用组织权限的过滤
                QFilter orgFilter = BizDataHelper.getOrgFilterBizOrgPerm();
                filters.add(orgFilter);
                break;
			default:
		}
	}

	@Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {

        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
		List<QFilter> filters = args.getQfilters();
        switch (fieldName) {
            case "bizitemgroup.id":
            case "bizitemgroup.name":
            	//过滤业务项组类型
                QFilter filter = new QFilter("modeltype", QFilter.equals, "1");
                filters.add(filter);
                //调用组织权限的过滤
                QFilter orgFilter = BizDataHelper.getOrgFilterBizOrgPerm();
                filters.add(orgFilter);
                break;
			case "bizdatadim.name":
				// Dimension choices are limited to the ids the permission service grants for this
				// bill form; when it returns null no id filter is added, so every dimension stays
				// selectable.
				String billFormId = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
				Set<Long> bizDataDimIds = SWCPermissionServiceHelper
						.getBizDataDimSetByPermItem("0NXW1VOPH+QV", billFormId, "47150e89000000ac");
				if(null != bizDataDimIds){
					QFilter dimFilter = new QFilter("id", QFilter.in, bizDataDimIds);
					filters.add(dimFilter);
				}
				break;
			default:
        }

    }

	/**
	 * 列表数据提供类，需要在该事件中设值。
	 */
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String isCloseBizDataBillShowF7 = (String) formShowParameter.getCustomParam("isCloseBizDataBillShowF7");
		LOGGER.info(MessageFormat.format("BizDataList-beforeCreateListDataProvider isCloseBizDataBillShowF7={0}", isCloseBizDataBillShowF7));
		// Only the custom parameter value "1" swaps in BizDataListDataProvider; null or any other
		// value keeps the default provider.
		if (SWCStringUtils.equals(isCloseBizDataBillShowF7, "1")) {
			args.setListDataProvider(new BizDataListDataProvider());
		}
	}


	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		// This permission check runs for every operation key, before the batch size is set and
		// before the dispatch below.
		SWCPermissionServiceHelper.checkCancelDataAndFunctionRightWithException(this.getView().getParentView(), true);
		OperateOption option = formOperate.getOption();
		// Operations started from this list run in batches of 500 rows unless a batch size was passed in.
		if (!option.tryGetVariableValue("batchop_batchsize", new RefObject<>())) {
			option.setVariableValue("batchop_batchsize", String.valueOf(500));
		}

		String key = formOperate.getOperateKey();
		switch (key) {
		case "abandon":
			beforeDoAbandon(args);
			break;
		case "calsalary":
			beforeCalSalary(args);
			break;
		case "dealdesc":
			// dealdesc only opens the operation tip form as a modal and does not cancel the
			// operation.
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("hpdi_bizdataoperatetip");
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			SWCSecurityServiceHelper.setSwcSecurityFlag(parameter);
			this.getView().showForm(parameter);
			break;

		case "circlerollback":
			doCircleRollback(args);
			break;
		case "nocirclerollback":
			doNoCircleRollback(args);
			break;
		case "donothing_viewoprecord":
			// Collects the primary keys of all selected rows and opens the operation log filtered
			// by them.
			ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
			List<Long> selectBizDataIds = selectedRows.stream().map(row -> ((Long) row.getPrimaryKeyValue())).collect(Collectors.toList());
			showBizDataOpRecord(selectBizDataIds);
			break;
		case "listrow_viewoprecord":
			// The row-level action uses only the row the user clicked, not the checked rows.
			Long currentSelectBizDataId = (Long) ((IListView) this.getView()).getCurrentSelectedRowInfo().getPrimaryKeyValue();
			List<Long> currentSelectBizDataIds = new ArrayList<>(1);
			currentSelectBizDataIds.add(currentSelectBizDataId);
			showBizDataOpRecord(currentSelectBizDataIds);
			break;
		default:
		}
	}

	private void beforeDoAbandon(BeforeDoOperationEventArgs args) {
		// Abandon goes ahead only if every selected row is in one of the three listed statuses;
		// one other row cancels the whole operation with a tip. allMatch on an empty array is
		// true, so an empty selection reaches abandonBeforeDo.
		IListView listView = (IListView)this.getView();
		ListSelectedRowCollection selectRows = listView.getSelectedRows();
		Object[] bizDataIds = selectRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
		DynamicObject[] bizData = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query(bizDataIds);
		boolean allTransCal = Arrays.stream(bizData).allMatch(dy ->
				BizDataStatusEnum.TO_BE_PUSH_SALARY.getCode().equals(dy.getString("bizdatastatus"))
				|| BizDataStatusEnum.PUSHED_SALARY_FAIL.getCode().equals(dy.getString("bizdatastatus"))
				|| BizDataStatusEnum.WITHDRAWN.getCode().equals(dy.getString("bizdatastatus"))
		);

		if(!allTransCal){
			getView().showTipNotification(ResManager.loadKDString("仅支持“待推送算薪”、“推送算薪失败”、“已撤回”的数据进行废弃处理。", "BizDataList_13", "swc-hpdi-formplugin"));
			args.setCancel(true);
			return;
		}
		BizDataHelper.abandonBeforeDo(this.getView());
	}

	private void doCircleRollback(BeforeDoOperationEventArgs args){
		FormOperate formOperate = (FormOperate)args.getSource();

		// Either marker means this is the run started after confirmation or a later batch of the
		// batch operation, so the operation is allowed to proceed unchecked.
		if(formOperate.getOption().tryGetVariableValue(AFTER_CONFIRM_CALLBACK, new RefObject<>())){
			return;
		}
		if(formOperate.getOption().tryGetVariableValue("batchop_completed", new RefObject<>())){
			return;
		}

		// The first run is always cancelled; the rollback only happens when confirmCallBack runs
		// it again after the user answers yes.
		args.setCancel(true);

		IListView listView = (IListView)this.getView();
		ListSelectedRowCollection selectRows = listView.getSelectedRows();
		// More than 5000 selected rows stops here with the operation already cancelled, before any
		// rows are loaded.
		if(selectRows.size() > 5000){
			getView().showTipNotification(ResManager.loadKDString("每次操作最多可处理5000条数据。", "BizDataList_12", "swc-hpdi-formplugin"));
			return;
		}

		Object[] bizDataIds = selectRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
		String allCols = SWCHisBaseDataHelper.getSelectProperties("hpdi_bizdata");

		DynamicObject[] bizData = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query(allCols, new QFilter[]{new QFilter("id", QFilter.in, bizDataIds)});
		// Every loaded row must have status "3"; any other row shows the tip and leaves the
		// operation cancelled.
		boolean allTransCal = Arrays.stream(bizData).allMatch(
				dy -> "3".equals(dy.getString("bizdatastatus"))
		);

		if(!allTransCal){
			getView().showTipNotification(ResManager.loadKDString("只能撤回业务数据状态为“已推送算薪”的数据。", "BizDataList_4", "swc-hpdi-formplugin"));
			return;
		}


		// The callback id "circlerollback" is the case that confirmCallBack uses to run the
		// operation again with billFormId added.
		ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(
				"circlerollback", this);
		this.getView().showConfirm(
				ResManager.loadKDString("撤回后数据将无法用于薪资计算，是否继续？", "BizDataList_11", "swc-hpdi-formplugin"),
				MessageBoxOptions.OKCancel, confirmCallBack);
	}

	private void doNoCircleRollback(BeforeDoOperationEventArgs args){
		// Same flow as doCircleRollback with the "nocirclerollback" callback id, but it has no
		// 5000-row cap and loads rows by primary key.
		FormOperate formOperate = (FormOperate)args.getSource();
		formOperate.getOption();
		if(formOperate.getOption().tryGetVariableValue(AFTER_CONFIRM_CALLBACK, new RefObject<>())){
			return;
		}
		if(formOperate.getOption().tryGetVariableValue("batchop_completed", new RefObject<>())){
			return;
		}

		args.setCancel(true);

		IListView listView = (IListView)this.getView();
		ListSelectedRowCollection selectRows = listView.getSelectedRows();
		Object[] bizDataIds = selectRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
		DynamicObject[] bizData = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query(bizDataIds);
		boolean allTransCal = Arrays.stream(bizData).allMatch(
				dy -> "3".equals(dy.getString("bizdatastatus"))
		);

		if(!allTransCal){
			getView().showTipNotification(ResManager.loadKDString("只能撤回业务数据状态为“已推送算薪”的数据。", "BizDataList_4", "swc-hpdi-formplugin"));
			return;
		}

		ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(
				"nocirclerollback", this);
		this.getView().showConfirm(
				ResManager.loadKDString("撤回后数据将无法用于薪资计算，是否继续？", "BizDataList_11", "swc-hpdi-formplugin"),
				MessageBoxOptions.OKCancel, confirmCallBack);
	}

	@Override
	public void beforePackageData(BeforePackageDataEvent evt) {
		super.beforePackageData(evt);
		// Runs once per page before cells are formatted, and fills relationMap so that packageData
		// needs no query per row.
		DynamicObjectCollection dyCol = evt.getPageData();
		if(CollectionUtils.isEmpty(dyCol)){
			return;
		}

		// Only the first row's entity type is checked; lists whose entity has no billtype property
		// skip the history lookup, and their relationrecord cells stay unmarked.
		if(!(dyCol.get(0)).getDataEntityType().getProperties().containsKey("billtype")){
			return;
		}

		// Only rows with billtype "1" are looked up. Example: a page with codes A (billtype 1), B
		// (billtype 1) and C (billtype 2) queries history for A and B; if only A has records,
		// relationMap gains A=true, and B and C read as false.
		Set<String> bizDataCodes = (Set)dyCol.stream().filter(dy -> "1".equals(dy.getString("billtype")))
				.map(dy -> dy.getString("bizdatacode"))
				.collect(Collectors.toSet());

		QFilter qFilter = new QFilter("currentbizdatacode", QFilter.in, bizDataCodes);
		DynamicObject[] records = HPDIDataServiceHelper.HPDI_BIZDATAOPERATEHIS_HELPER.loadDynamicObjectArray(new QFilter[]{qFilter});

		if(ArrayUtils.isNotEmpty(records)){
			// groupingBy never creates an empty group, so every code it puts into relationMap maps
			// to true.
			Map<String, List<DynamicObject>> map = Arrays.stream(records).collect(Collectors.groupingBy(dy -> dy.getString("currentbizdatacode")));
			for (Map.Entry<String, List<DynamicObject>> entry : map.entrySet()) {
				this.relationMap.put(entry.getKey(), !CollectionUtils.isEmpty(entry.getValue()));
			}
		}
	}

	@Override
	public void packageData(PackageDataEvent evt) {
		super.packageData(evt);
		String fieldKey = ((ColumnDesc)evt.getSource()).getFieldKey();
		DynamicObject rowData = evt.getRowData();
		// Only the relationrecord column is changed; rows whose code has history show "A", and all
		// other cells keep the value the framework formatted.
		if("relationrecord".equals(fieldKey) && this.relationMap.getOrDefault(rowData.getString("bizdatacode"), Boolean.FALSE)){
			evt.setFormatValue("A");
		}
	}

    /**
     * 推送算薪
     */
    private void beforeCalSalary(BeforeDoOperationEventArgs args) {

    	// Validates a push-to-payroll request: the first run checks statuses and cycle items and
    	// may swap the operation for a dialog, while runs carrying either marker skip every check.
    	FormOperate formOperate = (FormOperate)args.getSource();
		if(formOperate.getOption().tryGetVariableValue(AFTER_CONFIRM_CALLBACK, new RefObject<>())){
			return;
		}
		if(formOperate.getOption().tryGetVariableValue("batchop_completed", new RefObject<>())){
			return;
		}

		IListView listView = (IListView) this.getView();
		ListSelectedRowCollection selectedRows = listView.getSelectedRows();
		// An empty selection is rejected with an error and the operation is cancelled.
		if(selectedRows.size() < 1){
			getView().showErrorNotification(ResManager.loadKDString("请选择“业务数据”。","BizDataList_1", "swc-hpdi-formplugin"));
			args.setCancel(true);
			return;
		}
		List<Long> selectedRowIds = new ArrayList<>(10);
		for (ListSelectedRow selectedRow : selectedRows) {
			selectedRowIds.add((Long)selectedRow.getPrimaryKeyValue());
		}
		SWCDataServiceHelper bizDataHelper = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER;
		QFilter bizDataFilter = new QFilter("id", QFilter.in, selectedRowIds);
		// Loads only the status and the cycle flag of the business item for each selected id.
		DynamicObject[] bizDataArr = bizDataHelper.query("id, bizdatastatus, bizitem.cycle", new QFilter[]{bizDataFilter});
		boolean containCycle = false;
		for (DynamicObject bizDataDy : bizDataArr) {
			String bizDataStatus = bizDataDy.getString("bizdatastatus");
			String isCycle = bizDataDy.getString("bizitem.cycle");
			// The first row whose status is not "1", "4" or "7" cancels the whole push and ends
			// the loop, so later rows are not examined.
			if((!"1".equals(bizDataStatus))
					&& (!"4".equals(bizDataStatus))
					&& (!"7".equals(bizDataStatus))){
				getView().showErrorNotification(ResManager.loadKDString("仅支持“待推送算薪”、“推送算薪失败”、“已撤回”的数据进行推送算薪处理。","BizDataList_2", "swc-hpdi-formplugin"));
				args.setCancel(true);
				return;
			}

			// One cycle item in the selection is enough to trigger the relation check and a
			// confirmation.
			if("1".equals(isCycle)){
				containCycle = true;
			}
		}

		boolean isShowData = false;
		// For cycle items, the selected ids go to batchFindRelationIds in slices of 1000; any
		// returned key outside the selection means related data was not selected. Example:
		// selected ids 10 and 11, and the helper returns keys {10, 12}; 12 is not selected, so
		// isShowData becomes true.
		if(containCycle){
			Set<Long> selectedRowIdSet = new HashSet<>(16);
			selectedRowIdSet.addAll(selectedRowIds);
			List<List<Long>> partitionList = Lists.partition(selectedRowIds, 1000);
			for (List<Long> subList : partitionList) {
				Map<Long, Long> result = BizDataHelper.batchFindRelationIds(subList);
				Set<Long> relationList = result.keySet();
				for (Long relationId : relationList) {
					if(!selectedRowIdSet.contains(relationId)){
						isShowData = true;
						break;
					}
				}
				if(isShowData){
				    // Once related data is found, the set is cleared and the outer loop stops too,
				    // because the inner break only leaves the key loop.
				    selectedRowIdSet.clear();
					break;
				}
			}
		}

		// There are three outcomes: unselected related data opens the confirmation form; cycle
		// items without it get a yes/no confirm; if there are no cycle items the push runs at once
		// with no dialog.
		if(isShowData){
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId(HPDI_TRANSALARY_CONFIRM);
			SWCSecurityServiceHelper.setSwcSecurityFlag(parameter);

			parameter.setCloseCallBack(new CloseCallBack(this, HPDI_TRANSALARY_CONFIRM));
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			// The confirmation form gets the full list of selected ids; it returns
			// "hpdi_bizdatacalsalary" to confirm, which closedCallBack checks.
			parameter.setCustomParam("ids", selectedRowIds);
			this.getView().showForm(parameter);
			args.setCancel(true);
		}else if(containCycle){
			args.setCancel(true);
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("hpdi_bizdatacalsalary", this);
			// The message shows the number of selected rows, for example "共选择3条…" when three rows
			// are selected.
			this.getView().showConfirm(
					MessageFormat.format(ResManager.loadKDString("共选择{0}条数据进行推送算薪处理。循环项的业务数据非首次提报，请注意处理说明。是否继续？", "BizDataList_9", "swc-hpdi-formplugin"), selectedRowIds.size()),
					MessageBoxOptions.OKCancel, confirmCallBacks);
		}
    }

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String key = args.getOperateKey();
		switch (key) {
		// Abandon results are handled by the helper and the list is reloaded so the status changes
		// show.
		case "doabandon":
			BizDataHelper.afterDoAbandon(this.getView(), args);
			this.getView().invokeOperation("refresh");
			break;
		case "calsalary":
			this.getView().showSuccessNotification(args.getOperationResult().getMessage());
			this.getView().invokeOperation("refresh");
			break;
		case "circlerollback":
		case "nocirclerollback":
			OperationResult operateResult = args.getOperationResult();
			// On success a fixed rollback message is shown; on failure the overall message is
			// cleared and the error list returned by getAllErrorInfo is cut down to entries whose
			// code is "rollback_fail".
			if(operateResult.isSuccess()){
				this.getView().showSuccessNotification(HPDIResMgrBusiness.getMsgOfRollbackSuccess());
			}else{
				operateResult.setMessage(null);
				List<OperateErrorInfo> errorInfos = operateResult.getAllErrorInfo();
				if(!CollectionUtils.isEmpty(errorInfos)){
					// Removing through the iterator lets entries be dropped during the walk
					// without changing the list behind the loop's back.
					Iterator<OperateErrorInfo> it = errorInfos.iterator();
					while(it.hasNext()){
						OperateErrorInfo errorInfo = it.next();
						if(!"rollback_fail".equals(errorInfo.getErrorCode())){
							it.remove();
						}
					}

				}
			}
			// The list is reloaded whether the rollback succeeded or failed.
			this.getView().invokeOperation("refresh");
			break;

		default:
		}
	};


	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// Each yes answer runs the original operation again with AFTER_CONFIRM_CALLBACK set; the
		// before-operation checks test only that the variable exists, not its value. A cancel
		// answer does nothing, so the operation stays cancelled.
		String key = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult result = messageBoxClosedEvent.getResult();
		switch(key){

			case "abandon_confirm":
				// The abandon confirmation is passed to the helper whatever the answer, which
				// decides from the event itself.
				BizDataHelper.abandonCheckClose(this.getView(), messageBoxClosedEvent);
				break;

			case "hpdi_bizdatacalsalary":
				if(MessageBoxResult.Yes.equals(result)){
					OperateOption bizDataCalSalaryOp = OperateOption.create();
					bizDataCalSalaryOp.setVariableValue(AFTER_CONFIRM_CALLBACK,"yes");
					this.getView().invokeOperation("calsalary", bizDataCalSalaryOp);
				}
				break;
			case "circlerollback":
				if(MessageBoxResult.Yes.equals(result)){
					OperateOption circleRollbackOp = OperateOption.create();
					circleRollbackOp.setVariableValue(AFTER_CONFIRM_CALLBACK,"yes");
					// The rollback operation also receives the bill form id of this list, since
					// circle and non-circle lists share the same operation keys.
					circleRollbackOp.setVariableValue("billFormId", ((IListView) this.getView()).getBillFormId());
					this.getView().invokeOperation("circlerollback", circleRollbackOp);
				}
				break;

			case "nocirclerollback":
				if(MessageBoxResult.Yes.equals(result)){
					OperateOption noCircleRollbackOp = OperateOption.create();
					noCircleRollbackOp.setVariableValue(AFTER_CONFIRM_CALLBACK,"yes");
					noCircleRollbackOp.setVariableValue("billFormId", ((IListView) this.getView()).getBillFormId());
					this.getView().invokeOperation("nocirclerollback", noCircleRollbackOp);
				}
				break;

			default:

		}
	}


	@Override
	public void beforeClosed(BeforeClosedEvent evt) {
		super.beforeClosed(evt);
		// When the list was opened from a parent form and not in the bill F7 mode ("1"), closing
		// it also closes the parent, and sendFormAction pushes that close to the client.
		IFormView parentView = (IFormView)this.getView().getParentView();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String isCloseBizDataBillShowF7 = (String) formShowParameter.getCustomParam("isCloseBizDataBillShowF7");
		if(parentView != null && !SWCStringUtils.equals(isCloseBizDataBillShowF7, "1")){
			parentView.invokeOperation("close");
			this.getView().sendFormAction(parentView);
		}
	}


	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String actionId = event.getActionId();
		//表单关闭回调
		switch (actionId) {
			// Both action ids share one handler; the push runs again only when the closed form
			// returned "hpdi_bizdatacalsalary", so closing the dialog any other way ends without
			// pushing.
			case "hpdi_bizdatacalsalary":
			case HPDI_TRANSALARY_CONFIRM:
				if("hpdi_bizdatacalsalary".equals(event.getReturnData())){
					OperateOption bizDataCalSalaryOp = OperateOption.create();
					bizDataCalSalaryOp.setVariableValue(AFTER_CONFIRM_CALLBACK,"yes");
					bizDataCalSalaryOp.setVariableValue("batchop_batchsize",DATA_LIMIT_SHOW_PROCESS);
					this.getView().invokeOperation("calsalary", bizDataCalSalaryOp);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void setFilter(SetFilterEvent evt) {
		buildQuickSearch(evt.getQFilters());
		//权限规则过滤
		String[] split = this.getView().getFormShowParameter().getIdentifyFormId().split("-");
		List<QFilter>	authorizedDataRuleQFilter;

		if(split.length>1){
			authorizedDataRuleQFilter = SWCPermissionServiceHelper
					.getAuthorizedDataRuleQFilter("0NXW1VOPH+QV", split[1], "47150e89000000ac");
		}else {
			authorizedDataRuleQFilter = SWCPermissionServiceHelper
					.getAuthorizedDataRuleQFilter("0NXW1VOPH+QV", "hpdi_bizdata", "47150e89000000ac");
		}

		// A null rule list adds nothing, so the list is then limited only by the other filters.
		if(authorizedDataRuleQFilter != null) {
			evt.getQFilters().addAll(authorizedDataRuleQFilter);
		}

		// Only rows with bizdatarecord 0 are listed here.
		QFilter verticalQfilter = new QFilter("bizdatarecord",QFilter.equals,0);
		evt.getQFilters().add(verticalQfilter);

		QFilter orgFilter = BizDataHelper.assembleOrgFilterByBizOrgPerm();
		evt.getQFilters().add(orgFilter);
		if ("hstc".equals(this.getView().getFormShowParameter().getCustomParam("appid"))) {
			String sourceSSCMenu = (String) this.getView().getFormShowParameter().getCustomParam("sourceSSCMenu");
			// The creator filter applies only when sourceSSCMenu is exactly the string "true".
			if (HRStringUtils.equals(Boolean.toString(Boolean.TRUE), sourceSSCMenu)) {
				evt.getQFilters().add(new QFilter("creator", QFilter.equals, RequestContext.get().getCurrUserId()));
			}
		}
	}

	private List<QFilter> buildQuickSearch(List<QFilter> qFilters) {
		// Null or empty filter lists are returned unchanged.
		if (qFilters == null || qFilters.size() == 0) {
			return qFilters;
		}
		// The size is read again on every pass, so appended filters are also scanned; their field
		// names do not contain the person number or name keys, so the loop ends.
		for (int x = 0; x < qFilters.size(); x++) {
			String filterstring = qFilters.get(x).toString();

			if (filterstring.contains("empposorgrel.person.number")
					|| filterstring.contains("empposorgrel.person.name")) {
				// Each quick-search filter on person number or name adds two filters that keep
				// only current versions of the assignment and the person, so older versions do not
				// produce extra rows.
				qFilters.add(new QFilter("empposorgrel.iscurrentversion", QFilter.equals, "1"));
				qFilters.add(new QFilter("empposorgrel.person.iscurrentversion", QFilter.equals, "1"));
			}
		}
		return qFilters;
	}

	private void invokeBillListHyperLinkClick(BizDataHyperLinkClickArgs args) {
		// Wraps a default BizDataListExtPlugin in an extension-point proxy and calls
		// billListHyperLinkClick through callReplaceIfPresent, so an extension can act on the
		// wrapped args, including cancelling them.
		IBizDataListExtPlugin ExtService = new BizDataListExtPlugin();
		HRPluginProxy<IBizDataListExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(ExtService,
				IBizDataListExtPlugin.class,
				"kd.sdk.swc.hpdi.formplugin.extpoint.bizdata.IBizDataListExtPlugin#billListHyperLinkClick", null);
		hrPluginProxy.callReplaceIfPresent(plugin -> {
			plugin.billListHyperLinkClick(args);
			return null;
		});
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);

		BizDataHyperLinkClickArgs event = new BizDataHyperLinkClickArgs();
		event.setView(this.getView());
		event.setArgs(args);
		invokeBillListHyperLinkClick(event);
		// If the extension cancelled the click, the built-in handling below is skipped.
		if(args.isCancel()) {
			return;
		}

		// applyno: the focused row's applyno is matched to a report bill by billno, and the bill
		// opens read-only in a new main tab only when the user has permission for the bill's
		// organisation; a missing row or bill shows the same error.
		if (SWCStringUtils.equals("applyno", args.getHyperLinkClickEvent().getFieldName())) {
			args.setCancel(true);
			IListView listView = (IListView) this.getView();
			Long id = (Long) listView.getFocusRowPkId();
			DynamicObject bizData = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.queryOne("applyno", id);
			if(SWCObjectUtils.isEmpty(bizData)) {
				this.getView().showErrorNotification(ResManager.loadKDString("关联单据不存在", "BizDataList_0", "swc-hpdi-formplugin"));
				return;
			}
			DynamicObject bizDataBill = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.queryOne("id, org.id", new QFilter[]{new QFilter("billno", QFilter.equals, bizData.getString("applyno"))});
			if(SWCObjectUtils.isEmpty(bizDataBill)) {
				this.getView().showErrorNotification(ResManager.loadKDString("关联单据不存在","BizDataList_0", "swc-hpdi-formplugin"));
			}else {
				if(BizDataHelper.hasOrgPermission(bizDataBill.getLong("org.id"))){
					BaseShowParameter parameter = new BaseShowParameter();
					parameter.setFormId("hpdi_bizdatabill");
					parameter.setPkId(bizDataBill.getLong("id"));
					parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					parameter.setStatus(OperationStatus.VIEW);
					this.getView().showForm(parameter);
				}else{
					this.getView().showErrorNotification(ResManager.loadKDString("您没有“查询”“业务数据提报”的数据权限规则，请联系管理员。", "BizDataList_10", "swc-hpdi-formplugin"));
				}

			}
		} else if(SWCStringUtils.equals("relationrecord", args.getHyperLinkClickEvent().getFieldName())){

			// relationrecord: the operation records of the focused row open in a modal, filtered
			// by its bizdatacode through the condition custom parameter.
			args.setCancel(true);
			IListView listView = (IListView)this.getView();
			Long pkVal = (Long)listView.getFocusRowPkId();
			DynamicObject bizData = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.queryOne(pkVal);
			FormShowParameter bill = new FormShowParameter();
			bill.setStatus(OperationStatus.VIEW);
			bill.setFormId("hpdi_bizdatarecordlist");
			SWCSecurityServiceHelper.setSwcSecurityFlag(bill);
			bill.getOpenStyle().setShowType(ShowType.Modal);
			Map<String, Object> conditionMap = new HashMap<>(1);
			conditionMap.put("bizdatacode",bizData.getString("bizdatacode"));
			bill.setCustomParam("condition", conditionMap);
			this.getView().showForm(bill);
		}
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		@SuppressWarnings("unchecked")
		Map<String, Object> customParam = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("condition");
		if(customParam != null && customParam.size() > 0) {
			List<FilterColumn> commonFilterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
			if (commonFilterColumnList != null) {
				for (FilterColumn listFilter : commonFilterColumnList) {
					CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
					String fieldName = commFilter.getFieldName();
					if (fieldName.equals("submitdate")) {
						@SuppressWarnings("unchecked")
						List<Date> datarange = (List<Date>) customParam.get(fieldName);
						if(datarange != null) {
							commFilter.setDefaultValues(new Object[]{ datarange.get(0), datarange.get(1) });
						}
					}
					if (fieldName.equals("bizdatastatus") && customParam.containsKey("bizdatastatus")) {
						commFilter.setDefaultValues(new Object[]{String.valueOf(customParam.get(fieldName))});
					}
					// The bizitemgroup value is shown in the group name filter after conversion to
					// a string.
					if(fieldName.equals("bizitemgroup.name") && customParam.get("bizitemgroup") != null){
						commFilter.setDefaultValues(new Object[]{ String.valueOf(customParam.get("bizitemgroup")) });
					}
				}
			}
		}
	}

	private void showBizDataOpRecord(List<Long> bizDataIds) {
		// Opens the operation log list in a new main tab and passes this list's bill form id as
		// parentBillFormId.
		ListShowParameter listShowParameter = new ListShowParameter();
		listShowParameter.setFormId("bos_list");
		listShowParameter.setBillFormId("hpdi_bizdataoperatelog");
		listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		String billFormId = ((IListView) this.getView()).getBillFormId();
		listShowParameter.setCustomParam("parentBillFormId", billFormId);
		// Ids are turned into bizdatacode values before they are passed on; with a null or empty
		// id list no bizDataCodes parameter is set.
		if(!CollectionUtils.isEmpty(bizDataIds)){
			QFilter filter = new QFilter("id", QFilter.in, bizDataIds);
			DynamicObject[] bizDatas = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query("bizdatacode",new QFilter[]{filter});
			List<String> bizDataCodes = Arrays.stream(bizDatas).map(dy -> dy.getString("bizdatacode")).collect(Collectors.toList());
			listShowParameter.setCustomParam("bizDataCodes", bizDataCodes);
		}
		this.getView().showForm(listShowParameter);
	}
}
