/*
 * List plugin for business data records that gates the abandon, push-to-salary and rollback
 * actions on each selected record's status, opens an operation log list for chosen records, and
 * presets or restricts the list's filters. Abandon starts from a toolbar click, is checked here,
 * and is then handed to BizDataHelper across the click, confirm-callback and after-operation
 * events. Rollback runs in two passes: the first is cancelled and asks for confirmation, and the
 * confirm callback re-invokes the operation with an option flag that lets the second pass through.
 */
package kd.swc.hpdi.formplugin.web.bizdata.transversetable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.HPDIResMgrBusiness;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;

/**
 * @Description 业务项查看入口-业务项记录列表插件
 */
public class BizDataRecordList extends AbstractListPlugin{
    /**
     * Option variable set by confirmCallBack when re-invoking "nocirclerollback";
     * doNoCircleRollback only checks that it is present, not its value.
     */
    private static final String AFTER_CONFIRM_CALLBACK = "after_confirm_callback";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Only "abandon" is routed to itemClick; the other actions arrive as form operations in
        // beforeDoOperation and afterDoOperation.
        this.addItemClickListeners("abandon");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key){
            case "abandon":
                ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
                // With nothing selected the click does nothing and shows no message.
                if (selectedRows.size() == 0) {
                    return;
                }
                Object[] bizDataRecordIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();

                DynamicObject[] bizDataRecordArr = HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER.query(bizDataRecordIds);
                // allMatch needs every queried record to have one of the three listed statuses;
                // one record outside them blocks the whole batch.
                boolean allTransCal =  Arrays.stream(bizDataRecordArr).allMatch(dy -> BizDataStatusEnum.TO_BE_PUSH_SALARY.getCode().equals(dy.getString("bizdatastatus"))
                        || BizDataStatusEnum.PUSHED_SALARY_FAIL.getCode().equals(dy.getString("bizdatastatus"))
                        || BizDataStatusEnum.WITHDRAWN.getCode().equals(dy.getString("bizdatastatus"))
                );
                if(!allTransCal) {
                    this.getView().showTipNotification(ResManager.loadKDString("仅支持“待推送算薪”、“推送算薪失败”、“已撤回”的数据进行废弃处理。", "BizDataList_13", "swc-hpdi-formplugin"));
                    return;
                }

                // The abandon work continues in BizDataHelper; the "abandon_confirm" callback and
                // the "doabandon" operation result are handled in confirmCallBack and
                // afterDoOperation.
                BizDataHelper.abandonBeforeDo(this.getView());

                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch(operateKey){
            case "calsalary":
                // Cancels the push when nothing is selected or any record's status is not allowed.
                beforeTransSalary(args);
                break;
            case "nocirclerollback":
                // Called on both passes of the rollback; the option flags decide whether this pass
                // is cancelled for confirmation or allowed to run.
                this.doNoCircleRollback(args);
                break;
            case "donothing_viewoprecord":
                // Reads the template from the parent form's data, so this list must be shown
                // inside a parent view.
                DynamicObject bizItemGroup = this.getView().getParentView().getModel().getDataEntity().getDynamicObject("bizitemgroup");
                if (SWCObjectUtils.isEmpty(bizItemGroup)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择“业务数据模板”。", "BizDataRecordList_2", "swc-hpdi-formplugin"));
                    args.setCancel(true);
                    break;
                }
                ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
                // The cast assumes Long primary keys; an empty selection still opens the log list,
                // just without a code filter.
                List<Long> selectRowIds = selectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
                this.showBizDataOpRecord(selectRowIds);
                break;
            case "listrow_viewoprecord":
                // Row-level action that covers only the row the user acted on, not the whole
                // selection.
                Long currentSelectBizDataId = (Long) ((IListView) this.getView()).getCurrentSelectedRowInfo().getPrimaryKeyValue();
                List<Long> currentSelectBizDataIds = new ArrayList<>(1);
                currentSelectBizDataIds.add(currentSelectBizDataId);
                this.showBizDataOpRecord(currentSelectBizDataIds);
                break;
            default:
                break;
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args){
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch(operateKey){
            case "doabandon":
                BizDataHelper.afterDoAbandon(this.getView(), args);
                this.getView().invokeOperation("refresh");
                break;
            case "calsalary":
                // Shows the operation's own result message as a success notice, then refreshes so
                // the new statuses appear.
                this.getView().showSuccessNotification(args.getOperationResult().getMessage());
                this.getView().invokeOperation("refresh");
                break;
            case "nocirclerollback":
                OperationResult operateResult = args.getOperationResult();
                if (operateResult.isSuccess()) {
                    this.getView().showSuccessNotification(HPDIResMgrBusiness.getMsgOfRollbackSuccess());
                } else {
                    // On failure, the message is cleared and the error list that was obtained is
                    // reduced to entries coded "rollback_fail".
                    operateResult.setMessage(null);
                    List<OperateErrorInfo> errorInfos = operateResult.getAllErrorInfo();
                    if (!CollectionUtils.isEmpty(errorInfos)) {
                        Iterator<OperateErrorInfo> it = errorInfos.iterator();
                        while (it.hasNext()) {
                            OperateErrorInfo errorInfo = it.next();
                            // Removal goes through the iterator so the list can shrink while it is
                            // being walked.
                            if (!"rollback_fail".equals(errorInfo.getErrorCode())) {
                                it.remove();
                            }
                        }
                    }
                }
                // Refreshes after both success and failure, so any records that did roll back show
                // their new status.
                this.getView().invokeOperation("refresh");
                break;
            default: break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event){
        super.confirmCallBack(event);
        String key = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        switch (key) {
            case "abandon_confirm":
                BizDataHelper.abandonCheckClose(this.getView(), event);
                break;
            case "nocirclerollback":
                // Any answer other than Yes drops the rollback, because the first pass was already
                // cancelled.
                if (MessageBoxResult.Yes.equals(result)) {
                    OperateOption noCircleRollbackOp = OperateOption.create();
                    noCircleRollbackOp.setVariableValue(AFTER_CONFIRM_CALLBACK, "yes");
                    // Passes the list's bill form id with the re-invoked operation, together with
                    // the confirmation flag.
                    noCircleRollbackOp.setVariableValue("billFormId", ((IListView) this.getView()).getBillFormId());
                    this.getView().invokeOperation("nocirclerollback", noCircleRollbackOp);
                }
                break;
            default: break;
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        //给高级过滤栏赋值默认值。
        Map<String, Object> customParam =
                (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("condition");
        // Runs only when the caller passed a non-empty "condition" map as a custom parameter.
        if (customParam != null && customParam.size() > 0) {
            // 获取普通过滤字段信息
            List<FilterColumn> commonFilterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
            if (SWCListUtils.isEmpty(commonFilterColumnList)) {
                return;
            }
            for (FilterColumn listFilter : commonFilterColumnList) {
                CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
                String fieldName = commFilter.getFieldName();
                // The submitdate entry must be a list with at least two dates; for example [d1,
                // d2] becomes the range default d1 to d2.
                if (fieldName.equals("submitdate")) {
                    List<Date> dataRange = (List<Date>) customParam.get(fieldName);
                    if (dataRange != null) {
                        commFilter.setDefaultValues(new Object[]{dataRange.get(0), dataRange.get(1)});
                    }
                }
                // The status value is turned into a string, so a "bizdatastatus" key mapped to
                // null yields the default "null".
                if (fieldName.equals("bizdatastatus") && customParam.containsKey("bizdatastatus")) {
                    commFilter.setDefaultValues(new Object[]{String.valueOf(customParam.get(fieldName))});
                }

            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();

        switch (fieldName) {
            case "bizdatadim.name":
                // Limits the dimension F7 lookup to the ids granted by this permission item on
                // hpdi_bizdatarecord.
                Set<Long> bizDataDimIds = SWCPermissionServiceHelper.getBizDataDimSetByPermItem("0NXW1VOPH+QV", "hpdi_bizdatarecord", "47150e89000000ac");
                // A null result adds no filter, so the lookup is not narrowed at all.
                if (null != bizDataDimIds) {
                    QFilter dimFilter = new QFilter("id", "in", bizDataDimIds);
                    filters.add(dimFilter);
                }
                break;
            default:
                break;
        }
    }

    private void beforeTransSalary(BeforeDoOperationEventArgs args){
        IListView listView =  (IListView)this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();

        if (selectedRows.size() < 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择“业务数据”。", "BizDataList_1", "swc-hpdi-formplugin"));
            args.setCancel(true);
            return;
        }
        // Reads current statuses from storage rather than from the list rows, so the check uses
        // persisted values.
        List<Long> selectedRowIds = new ArrayList<Long>(10);
        for(ListSelectedRow selectedRow : selectedRows){
            selectedRowIds.add((Long) selectedRow.getPrimaryKeyValue());
        }

        SWCDataServiceHelper bizDataRecordHleper = HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER;
        QFilter qFilter = new QFilter("id", "in", selectedRowIds);
        DynamicObject[] bizDataRecordArr = bizDataRecordHleper.query("id, bizdatastatus", new QFilter[]{qFilter});

        // Stops at the first record whose status is outside "1", "4" and "7"; for statuses 1, 4,
        // 3, the third cancels the push. Ids that the query does not return are not checked.
        for (DynamicObject bizDataRecord : bizDataRecordArr) {
            String bizDataStatus = bizDataRecord.getString("bizdatastatus");
            if (!("1".equals(bizDataStatus)
                    || "4".equals(bizDataStatus)
                    || "7".equals(bizDataStatus)
            )) {
                this.getView().showErrorNotification(ResManager.loadKDString("仅支持“待推送算薪”、“推送算薪失败”、“已撤回”的数据进行推送算薪处理。", "BizDataRecordList_1", "swc-hpdi-formplugin"));
                args.setCancel(true);
                return;
            }
        }
    }

    private void doNoCircleRollback(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        // Second pass after the user confirmed: returns without cancelling, so the operation
        // proceeds.
        if (formOperate.getOption().tryGetVariableValue(AFTER_CONFIRM_CALLBACK, new RefObject<>())) {
            return;
        }
        // A "batchop_completed" option also skips the confirmation and lets the operation proceed.
        if (formOperate.getOption().tryGetVariableValue("batchop_completed", new RefObject<>())) {
            return;
        }
        // Cancels before checking, so this pass never runs the rollback even when the status check
        // passes.
        args.setCancel(true);
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectRows = listView.getSelectedRows();
        List<Long> bizDataRecordIds = selectRows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());

        QFilter qFilter = new QFilter("bizdatarecord", "in", bizDataRecordIds);
        // Checks the business data rows that reference the selected records through
        // "bizdatarecord", not the records themselves.
        DynamicObject[] bizDataArray = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query("id, bizdatastatus", qFilter.toArray());
        // Every linked row must be in status "3"; if the query returns no rows, allMatch is true
        // and the confirm is still shown.
        boolean allTransCal = Arrays.stream(bizDataArray).allMatch(dy -> "3".equals(dy.getString("bizdatastatus")));
        if (!allTransCal) {
            this.getView().showTipNotification(ResManager.loadKDString("只能撤回业务数据状态为“已推送算薪”的数据。", "BizDataList_4", "swc-hpdi-formplugin"));
            return;
        }
        // The callback id "nocirclerollback" routes the user's answer to the matching case in
        // confirmCallBack.
        ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("nocirclerollback", this);
        this.getView().showConfirm(ResManager.loadKDString("撤回后数据将无法用于薪资计算，是否继续？", "BizDataList_11", "swc-hpdi-formplugin"), MessageBoxOptions.OKCancel, confirmCallBack);
    }

    /**
     * Opens the operation log list and passes as custom parameters the parent bill form id, the
     * template id and, when ids are given, the selected records' codes.
     */
    private void showBizDataOpRecord(List<Long> bizDataRecordIds){
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_list");
        listShowParameter.setBillFormId("hpdi_bizdataoperatelog");
        // Opens as a new tab in the main page rather than as a modal dialog.
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        String billFormId = ((IListView) this.getView()).getBillFormId();
        listShowParameter.setCustomParam("parentBillFormId", billFormId);
        // The template id is read from the parent view, the same field that the
        // "donothing_viewoprecord" branch checks first.
        listShowParameter.setCustomParam("bizItemGroupId", this.getView().getParentView().getModel().getDataEntity().getLong("bizitemgroup.id"));
        // With an empty id list no "bizDataCodes" parameter is set, so the log list gets no code
        // filter.
        if (!CollectionUtils.isEmpty(bizDataRecordIds)) {
            QFilter filter = new QFilter("id", "in", bizDataRecordIds);
            DynamicObject[] bizDatas = HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER.query("bizdatacode", filter.toArray());
            // Sends the records' bizdatacode values rather than their ids, so the log list works
            // from codes.
            List<String> bizDataCodes = Arrays.stream(bizDatas).map(dy -> dy.getString("bizdatacode")).collect(Collectors.toList());
            listShowParameter.setCustomParam("bizDataCodes", bizDataCodes);
        }

        this.getView().showForm(listShowParameter);
    }



}
