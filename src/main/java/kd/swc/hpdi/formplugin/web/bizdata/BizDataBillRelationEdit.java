/*
 * Lets users view and refresh the relation data of a business data bill's entries. The view
 * operation and a hyperlink on the entry column "relationdata" both open the modal list
 * "hpdi_bizdatareationlist" in view status, passing a condition map built from the bill number and
 * business data codes. The refresh operation first asks for confirmation; confirmCallBack then
 * saves the bill, refreshes relation data on the loaded entries and reapplies entry field
 * settings. registerListener must attach this plugin to the entry grid for the hyperlink path to
 * work.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.swc.hpdi.business.helper.BizDataBillEntryHelper;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hsbp.business.servicehelper.SWCSecurityServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * <p>
 * 业务数据账簿中查看关联数据、刷新关联数据，扩展插件
 * </p>
 */
public class BizDataBillRelationEdit extends AbstractBillPlugIn implements HyperLinkClickListener {
    //查看关联数据
    private static final String VIEW_RELATION_DATA = "viewrelationdata";
    //更新关联数据
    private static final String REFRESH_RELATION_DATA = "refreshrelationdata";
    /**
     * Key put into the condition map to request all relation data of the bill rather than a list
     * of codes.
     */
    private static final String IS_QUERY_ALL = "is_query_all";
    //业务数据关联关系
    private static final String HPDI_BIZ_DATA_REATION_LIST = "hpdi_bizdatareationlist";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        String key = formOperate.getOperateKey();
        // The bill number and entry collection are read before the switch and only used by the
        // view branch.
        String billNo = (String) (this.getView().getModel().getValue("billno"));
        DynamicObjectCollection entryEntitys = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        switch (key) {
            case VIEW_RELATION_DATA:
                IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                // Selected row indexes come from the client's entry state and are used directly as
                // indexes into the model's "entryentity" collection.
                int[] rowIndexArr = proxy.getEntryState("entryentity").getSelectedRows();
                FormShowParameter bill = new FormShowParameter();
                bill.setStatus(OperationStatus.VIEW);
                bill.setFormId(HPDI_BIZ_DATA_REATION_LIST);
                SWCSecurityServiceHelper.setSwcSecurityFlag(bill);
                bill.getOpenStyle().setShowType(ShowType.Modal);
                Map<String, Object> conditionMap = new HashMap<>(16);
                conditionMap.put("billno", billNo);
                // 传入关联数据查询条件
                bill.setCustomParam("condition", conditionMap);
                // Example: no rows selected sets "is_query_all" to "true"; rows 0 and 2 selected
                // put those two rows' codes in "bizDataCodeList"; a null array leaves only the
                // bill number.
                if (rowIndexArr != null && rowIndexArr.length == 0) {
                    conditionMap.put(IS_QUERY_ALL, "true");
                } else if (rowIndexArr != null && rowIndexArr.length > 0) {
                    List<String> codeList = new ArrayList<>(10);
                    for (Integer rowIndex : rowIndexArr) {
                        codeList.add(entryEntitys.get(rowIndex).getString("bizdatacode"));
                    }
                    conditionMap.put("bizDataCodeList", codeList);
                }
                this.getView().showForm(bill);
                break;
            case REFRESH_RELATION_DATA:
                // Nothing is refreshed here; the confirm callback id routes the answer to
                // confirmCallBack.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(REFRESH_RELATION_DATA, this);
                this.getView().showConfirm(ResManager.loadKDString("将获取全量业务数据的最新关联数据，确认继续？", "BizDataBillRelationEdit_2", "swc-hpdi-formplugin"), MessageBoxOptions.OKCancel,
                        confirmCallBacks);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        switch (event.getCallBackId()) {
            case REFRESH_RELATION_DATA:
                // 是否点确定
                if (event.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
                    // Bill status and opening status are captured before the save so the later
                    // decisions use their pre-save values.
                    String billStatus = this.getModel().getDataEntity().getString("billstatus");
                    int status = this.getView().getFormShowParameter().getStatus().getValue();
                    OperateOption operateOption = OperateOption.create();
                    // The save runs with option variable "is_self_save" set to "true"; any
                    // non-empty message from it stops the flow before any refresh.
                    operateOption.setVariableValue("is_self_save", "true");
                    OperationResult operationResult = this.getView().invokeOperation("save", operateOption);
                    if (SWCStringUtils.isNotEmpty(operationResult.getMessage())) {
                        return;
                    }
                    //查看模式变为编辑
                    if (OperationStatus.EDIT.getValue() == status) {
                        this.getView().invokeOperation("modify");
                    }
                    // The entry grid is redrawn both before and after relation data is refreshed
                    // on the loaded data entity.
                    this.getView().updateView("entryentity");
                    // 刷新分录的关联数据
                    BizDataHelper.refreshRelationData(this.getModel().getDataEntity());
                    this.getView().updateView("entryentity");
                    this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "BizDataBillRelationEdit_1", "swc-hpdi-formplugin"));
                    // 分录字段设置必录
                    BizDataBillEntryHelper.setEntryFieldMustInput(this.getView());
                    // After this, a bill with status "B" has its save, modify, submit,
                    // submit-and-effect and abandon buttons hidden and its unsubmit and view-flow
                    // buttons shown.
                    BizDataBillEntryHelper.setEntryFieldEnable(this.getView());
                    // 设置字段必录
                    BizDataBillEntryHelper.setMustInputForUpdateExpiryDate(this.getView());
                    // 单据状态为B时调整按钮可见性
                    if ("B".equals(billStatus)) {
                        // 隐藏保存、修改、提交、提交并生效、废弃按钮
                        this.getView().setVisible(false, new String[]{"bar_save", "modify", "bar_submit", "submitandeffect", "doabandon"});
                        // 显示撤销提交、查看审批流按钮
                        this.getView().setVisible(true, new String[]{"unsubmit", "viewflow"});
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        Object source = hyperLinkClickEvent.getSource();
        // Only clicks on the entry grid's "relationdata" column are handled; other hyperlinks are
        // ignored.
        if (source instanceof EntryGrid && "relationdata".equals(hyperLinkClickEvent.getFieldName())) {
            int index = hyperLinkClickEvent.getRowIndex();
            // 获取分录数据
            DynamicObject[] dynamicObjects = ((EntryGrid) source).getEntryData().getDataEntitys();
            // The clicked row index is used directly on the grid's entry data, and an empty grid
            // does nothing.
            if (dynamicObjects.length > 0) {
                DynamicObject bizData = dynamicObjects[index];
                String billNo = (String) (this.getView().getModel().getValue("billno"));
                FormShowParameter bill = new FormShowParameter();
                bill.setStatus(OperationStatus.VIEW);
                bill.setFormId(HPDI_BIZ_DATA_REATION_LIST);
                SWCSecurityServiceHelper.setSwcSecurityFlag(bill);
                bill.getOpenStyle().setShowType(ShowType.Modal);
                Map<String, Object> conditionMap = new HashMap<>(16);
                conditionMap.put("billno", billNo);
                // A single-code list is passed and the query-all flag is never set, so the list is
                // limited to the clicked row.
                List<String> codeList = new ArrayList<>();
                codeList.add(bizData.getString("bizdatacode"));
                conditionMap.put("bizDataCodeList", codeList);
                // 传入关联数据查询条件
                bill.setCustomParam("condition", conditionMap);
                this.getView().showForm(bill);
            }
        }
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Without this registration hyperLinkClick is never called for the entry grid.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }
}
