/*
 * Drives adding, clearing and checking the entries of a business data bill, and keeps the bill's
 * view or edit status after entry operations. Adding entries starts in beforeDoOperation, which
 * opens a selection list with close id "newentry". closedCallBack turns the chosen keys into a
 * modal entry form, and when that form closes it reloads the bill and reapplies the entry field
 * settings. "donothing_addentry" skips the list and opens the same modal form from a JSON mapping
 * list carried in the operation option. The page cache key "bizdatabill_operationstatus" is shared
 * between import handling and status restoring, and setEnable is reapplied on every grid bind and
 * page change.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.helper.BizDataBillEntryCheckingHelper;
import kd.swc.hpdi.business.helper.BizDataBillEntryHelper;
import kd.swc.hpdi.business.helper.BizDataBillHelper;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hpdi.common.constants.BizDataConstants;
import kd.swc.hsbp.business.servicehelper.SWCSecurityServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * <p>
 * 业务数据账簿中新增分录，扩展插件
 * </p>
 */
public class BizDataBillNewEntryPlugin extends AbstractBillPlugIn implements EntryGridBindDataListener, PagerClickListener {

    public static final Log logger = LogFactory.getLog(BizDataBillNewEntryPlugin.class);

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Only the "updateexpirydate" field is handled; any other field name falls to the default
        // branch and does nothing.
        String fieldName = args.getProperty().getName();
        switch (fieldName) {
            // 更新截止日期
            case "updateexpirydate":
                // Only the first entry of the change set is taken, and the check below runs on
                // that single row wrapped in a one-element list.
                ChangeData changeEntryEntity = args.getChangeSet()[0];
                DynamicObject dataEntity = changeEntryEntity.getDataEntity();
                DynamicObject bizItemGroup = (DynamicObject) getModel().getValue("bizitemgroup");
                // 校验每条数据是否允许更新截止日期
                Map<String, Map<String, Object>> responses = BizDataBillEntryCheckingHelper.checkUpdateExpiryDate(bizItemGroup, Lists.newArrayList(dataEntity), "1");
                // The helper's result is keyed by business data code, so an empty map means no row
                // reported anything and no message is shown.
                if (responses.isEmpty()) {
                    return;
                } else {
                    String bizDataCode = dataEntity.getString("bizdatacode");
                    // The lookup uses this row's bizdatacode; a row with no entry in the result,
                    // or an empty one, shows nothing.
                    Map<String, Object> responseMap = responses.get(bizDataCode);
                    if (MapUtils.isEmpty(responseMap)) {
                        return;
                    }
                    // The error text is cast to String, so a value stored under
                    // "key_result_error_msg" must be a String; a null or empty message is ignored.
                    Object response = responseMap.get("key_result_error_msg");
                    if (!SWCObjectUtils.isEmpty(response) && SWCStringUtils.isNotEmpty((String) response)) {
                        this.getView().showErrorNotification((String) response);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Listening on the "entryentity" grid for both data binding and paging means setEnable
        // runs again whenever rows are rendered, including the rows of a newly shown page.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addDataBindListener(this);
        entryGrid.addPagerClickListener(this);
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent event) {
        // The interface's default handling runs first, then the keyword-bill field enabling is
        // applied on top of it.
        EntryGridBindDataListener.super.entryGridBindData(event);
        setEnable();
    }

    @Override
    public void pagerClick(PagerClickEvent pagerClickEvent) {
        setEnable();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "donothing_newentry":
                // The helper's boolean decides whether a selection dialog opens; on false nothing
                // more is done for this operation.
                boolean isSuccess = BizDataBillHelper.checkAndSaveBaseData(this.getView(), args);
                if (isSuccess) {
                    // 根据账簿类型调用不同的弹窗
                    String billType = this.getModel().getDataEntity().getString("billtype");
                    switch (billType) {
                        case "1":// 以人员为单位
                            showPersonF7();
                            break;
                        case "2":// 以关键字为单位
                            showBizDataF7();
                            break;
                        default:
                            break;
                    }
                }
                break;
            case "donothing_clearallentry":
                // Whether entries exist is asked of the data service by filtering on the bill's
                // primary key through "bizdatabillid", not by looking at the rows loaded in the
                // model.
                Object pkValue = this.getModel().getDataEntity().getPkValue();
                QFilter qFilter = new QFilter("bizdatabillid", "=", pkValue);
                boolean isExistsEntry = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.isExists(new QFilter[]{qFilter});
                if (isExistsEntry) {
                    String showMsg = ResManager.loadKDString("将清空已添加的所有业务数据，是否继续？", "BizDataBillNewEntryPlugin_2", "swc-hpdi-formplugin");
                    // Deletion does not happen here: the confirm box uses the callback id
                    // "donothing_clearallentry", which confirmCallBack matches before deleting.
                    this.getView().showConfirm(showMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("donothing_clearallentry"));
                } else {
                    String showMsg = ResManager.loadKDString("无业务数据，无需清空。", "BizDataBillNewEntryPlugin_3", "swc-hpdi-formplugin");
                    // With no stored entries only an OK message is shown, with no callback
                    // attached, so nothing further happens.
                    this.getView().showConfirm(showMsg, MessageBoxOptions.OK);
                }
                break;
            case "checkandsavebill":
                // 校验基础数据
                BizDataBillHelper.checkAndSaveBaseData(this.getView(), args);
                break;
            case "donothing_addentry":
                // 根据条件补齐返回的人员新增分录
                handlerForDoNothingAddEntry(args);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        // An import writes "edit" into the shared cache key before the status logic below reads
        // it, so after an import the cached value is never "VIEW".
        if ("donothing_import".equals(key)) {
            this.getPageCache().put("bizdatabill_operationstatus", "edit");
        }
        switch (key) {
            case "viewrelationdata":
            case "refreshrelationdata":
            case "donothing_newentry":
            case "donothing_import":
            case "donothing_export":
            case "donothing_deleteentry":
            case "donothing_clearallentry":
            case "refreshcountdown":
            case "refresh":
            case "donothing_exportbytpl":
            case "donothing_addentry": {
                //查看模式变为编辑
                String billStatus = this.getModel().getDataEntity().getString("billstatus");
                OperationResult opResult = args.getOperationResult();
                // "refresh" restores status whatever its result; every other listed key needs a
                // non-null, successful operation result.
                if ("refresh".equals(key) || (opResult != null && opResult.isSuccess())) {
                    String modelBillNo = (String) this.getView().getFormShowParameter().getCustomParam("modelbillno");
                    String viewStatus = this.getPageCache().get("bizdatabill_operationstatus");
                    // Status is only touched for a bill opened with a non-empty "modelbillno"
                    // custom parameter and whose billstatus is "D".
                    if (!SWCStringUtils.isEmpty(modelBillNo) && SWCStringUtils.equals(billStatus, "D")) {
                        // The three settings run in order and the last matching one wins: EDIT
                        // first, then VIEW if the cache holds "VIEW", then EDIT again if the form
                        // was opened in EDIT. Example: cache "VIEW" and opening status EDIT leaves
                        // the view in EDIT.
                        this.getView().setStatus(OperationStatus.EDIT);
                        if (SWCStringUtils.equals(viewStatus, "VIEW")) {
                            ((IBillView) this.getView()).setBillStatus(BillOperationStatus.VIEW);
                            this.getView().setStatus(OperationStatus.VIEW);
                        }
                        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
                        if (operationStatus == OperationStatus.EDIT) {
                            ((IBillView) this.getView()).setBillStatus(BillOperationStatus.EDIT);
                            this.getView().setStatus(OperationStatus.EDIT);
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String key = messageBoxClosedEvent.getCallBackId();
        switch (key) {
            case "donothing_clearallentry":
                // Only a Yes result calls the delete helper; any other result leaves the entries
                // untouched.
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    // 删除所有分录
                    BizDataBillEntryHelper.deleteEntryData(this.getView());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String acctionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // "newentry" comes from either selection list; "hpdi_bizdatabillnewentry_open" comes from
        // the modal entry form opened by openBizDataBillNewEntry.
        switch (acctionId) {
            case "newentry":
                if (null != returnData) {
                    // The returned data is cast to the list's selected-row collection, and its
                    // primary keys go to the entry form with no mapping list.
                    Object[] primaryKeyValues = ((ListSelectedRowCollection) returnData).getPrimaryKeyValues();
                    if (Objects.nonNull(primaryKeyValues)) {
                        openBizDataBillNewEntry(primaryKeyValues, null);
                    }
                }
                break;
            case "hpdi_bizdatabillnewentry_open":
                IFormView view = this.getView();
                // After the entry form closes, the bill is reloaded and put back into modify
                // before the helpers reapply field enabling, required input and alignment to the
                // reloaded entries.
                view.invokeOperation("refresh");
                view.invokeOperation("modify");

                BizDataHelper.refreshEntryEntity(this.getModel());
                BizDataBillEntryHelper.setEntryFieldEnable(this.getView());
                BizDataBillEntryHelper.setMustInputForUpdateExpiryDate(this.getView());

                // 分录根据字段类型设置对齐方式
                BizDataBillEntryHelper.setFieldsTextAlign(this.getView());
                break;
            default:
                break;
        }
    }

    @Override
    public void afterLoadData(EventObject eventObject) {
        super.afterLoadData(eventObject);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
    }

    /**
     * 显示人员选择弹窗
     */
    private void showPersonF7() {
        ListShowParameter listShowParameter = BizDataBillEntryHelper.constructPersonF7();
        // Both selection lists use the same callback id, so person and keyword selections reach
        // the same branch of closedCallBack.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "newentry"));
        this.getView().showForm(listShowParameter);
    }

    /**
     * 显示薪酬福利关键数据弹窗
     */
    private void showBizDataF7() {
        ListShowParameter listShowParameter = BizDataBillEntryHelper.constructBizDataF7(this.getView());
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "newentry"));
        this.getView().showForm(listShowParameter);
    }

    /**
     * 批量新增分录
     *
     * @param primaryKeyValues 选中的记录ID
     */
    private void openBizDataBillNewEntry(Object[] primaryKeyValues, List<Map<Object, Object>> depempMappingList) {
        // Opens "hpdi_bizdatabillnewentry" as a modal form and passes the selected keys, the bill
        // header values and cached rules to it as custom parameters; its close returns to
        // closedCallBack with id "hpdi_bizdatabillnewentry_open".
        FormShowParameter show = new FormShowParameter();
        show.setFormId("hpdi_bizdatabillnewentry");
        SWCSecurityServiceHelper.setSwcSecurityFlag(show);
        show.getOpenStyle().setShowType(ShowType.Modal);
        show.setCustomParam("primaryKeyValues", primaryKeyValues);
        show.setCustomParam("id", this.getModel().getValue("id"));
        show.setCustomParam("billno", this.getModel().getValue("billno"));
        show.setCustomParam("billtype", this.getModel().getValue("billtype"));
        show.setCustomParam("billstatus", this.getModel().getValue("billstatus"));
        show.setCustomParam("approvenode", this.getView().getFormShowParameter().getCustomParam("approvenode"));
        show.setCustomParam("bizdatabillid", this.getModel().getDataEntity().getPkValue());
        // Related base data ids are read as longs through dotted paths such as "bizitemgroup.id"
        // on the bill's data entity.
        show.setCustomParam("bizItemGroupId", this.getModel().getDataEntity().getLong("bizitemgroup.id"));
        show.setCustomParam("calperiodId", this.getModel().getDataEntity().getLong("calperiod.id"));
        show.setCustomParam("org", this.getModel().getDataEntity().getLong("org.id"));
        MulBasedataDynamicObjectCollection mulBizItems = (MulBasedataDynamicObjectCollection) this.getModel().getDataEntity().get("mulbizitem");
        // "mulBizItemIds" is only set when the multi-select item field has rows, so for an empty
        // field the parameter is not set at all.
        if (!CollectionUtils.isEmpty(mulBizItems)) {
            // Each row of the multi-select collection holds the selected item under "fbasedataid",
            // whose id is collected.
            List<Long> mulBizItemIds = mulBizItems.stream().map((item) -> {
                return item.getLong("fbasedataid.id");
            }).collect(Collectors.toList());
            show.setCustomParam("mulBizItemIds", mulBizItemIds);
        }
        // "bizItems" and "entryBizDataObjRule" are copied from this view's page cache as they
        // stand, so they are null if the cache has no such key.
        show.setCustomParam("bizItems", this.getView().getPageCache().get("bizItems"));
        show.setCustomParam("entryBizDataObjRule", this.getView().getPageCache().get("entryBizDataObjRule"));
        // This is null on the selection-list path and the parsed mapping list on the
        // "donothing_addentry" path.
        show.setCustomParam("depempMappingList", depempMappingList);
        CloseCallBack callBack = new CloseCallBack(this, "hpdi_bizdatabillnewentry_open");
        show.setCloseCallBack(callBack);
        this.getView().showForm(show);
    }

    /**
     * 关键字类账簿编辑时，分录仅允许修改更新截止日期及更新说明
     */
    private void setEnable() {
        // The status is read from the show parameter, so it reflects the status the form was
        // opened with rather than later setStatus calls.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        String billType = (String) this.getModel().getValue("billtype");
        // Only keyword bills (billtype "2") opened in EDIT are restricted; person bills and other
        // statuses keep their field states.
        if (status == OperationStatus.EDIT && SWCStringUtils.equals(billType, "2")) {
            // Both calls pass row index -1; the default field list is disabled first and the two
            // fields enabled after, so those two end enabled even if the default list contains
            // them.
            this.getView().setEnable(Boolean.FALSE, -1, BizDataConstants.DEFAULT_DISABLE_BIZDATABILL_ENTRY_FIELDS);
            this.getView().setEnable(Boolean.TRUE, -1, new String[]{"updateexpirydate", "updateddesc"});
        }
    }

    /**
     * 处理从条件补齐中,返回的人员. 调出中新增分录界面
     *
     * @param args 操作事件参数
     */
    private void handlerForDoNothingAddEntry(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        OperateOption option = formOperate.getOption();
        // The mapping list arrives as a JSON string under the option variable "depempMappingList";
        // an absent or empty value ends the handler without opening anything.
        String depempMappingListStr = option.getVariableValue("depempMappingList", null);
        if (SWCStringUtils.isEmpty(depempMappingListStr)) {
            return;
        }
        // Each JSON element is read as a map; an empty parsed list also ends the handler.
        List<Map<Object, Object>> depempMappingList = SerializationUtils.fromJsonStringToList(depempMappingListStr, Map.class);
        if (CollectionUtils.isEmpty(depempMappingList)) {
            return;
        }
        List<Long> depempIds = depempMappingList.stream().map(item -> {
            // An item without a readable "depempId" contributes null to the id list.
            return MapUtils.getLong(item, "depempId");
        }).collect(Collectors.toList());
        // The ids become the primary key array, and the whole mapping list is passed along so the
        // entry form receives both.
        openBizDataBillNewEntry(depempIds.toArray(), depempMappingList);
    }
}
