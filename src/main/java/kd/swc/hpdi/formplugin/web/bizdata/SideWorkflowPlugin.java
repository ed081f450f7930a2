/*
 * Controls the right-hand workflow panel of a bill form and binds its approval record control to
 * the bill. setWorkflowVisible runs after data binding and after submit, unsubmit and refresh. It
 * looks the bill up by billno and shows the panel only when the form was opened from hpdi_apphome
 * and the bill has a workflow process instance; otherwise it hides and collapses the panel. Each
 * call then passes the bill's primary key to the approval record control through refreshWFRecord.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.ApprovalRecord;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCCoreBaseBillEdit;

/**
 * 单据侧边栏插件
 */
public class SideWorkflowPlugin extends SWCCoreBaseBillEdit {
    private static final Log logger = LogFactory.getLog(SideWorkflowPlugin.class);
    private static final String RIGHTMAIN_PANEL = "rightmainpanel";
    private static final String SPLIT_PANEL_AP = "splitcontainerap";
    
    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        this.setWorkflowVisible();
    }
    
    private void setWorkflowVisible() {
        String billNo = (String)this.getView().getModel().getValue("billno");
        // With no bill number the split panel is left as it is, but the approval record is still
        // refreshed.
        if(!SWCStringUtils.isEmpty(billNo)) {
            DynamicObject obj = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.queryOne("id, billstatus, datastatus", new QFilter[] {new QFilter("billno", "=", billNo)});
            SplitContainer container = (SplitContainer)this.getView().getControl(SPLIT_PANEL_AP);
            // A bill number with no stored bill hides the right panel and collapses the container.
            if(SWCObjectUtils.isEmpty(obj)) {
                logger.info("hpdi_SideWorkflowPlugin_setWorkflowVisible queryBizDataBillInfo is empty");
                container.hidePanel(SplitDirection.right, true);
                container.setCollapse(true);
            }else {
                String bizKey = (String)this.getView().getFormShowParameter().getCustomParam("businessKey");
                logger.info("hpdi_SideWorkflowPlugin_setWorkflowVisible billNo is:{}, businessKey is:{}", billNo, bizKey);
                String parentFormId;
                try {
                    parentFormId = this.getView().getFormShowParameter().getParentFormId();
                }catch (Exception exception){
                    parentFormId = null;
                }
                logger.info("hpdi_SideWorkflowPlugin_setWorkflowVisible billNo is:{}, parentFormId is:{}", billNo, parentFormId);
                // 从应用首页打开时，按流程实例决定是否展示审批流
                if(SWCStringUtils.equals(parentFormId, "hpdi_apphome")) {
                    // The workflow business key is the bill's id as text, not its bill number.
                    Long processInstanceId = WorkflowServiceHelper.getProcessInstanceIdByBusinessKey(String.valueOf(obj.getLong("id")));
                    logger.info("hpdi_SideWorkflowPlugin_setWorkflowVisible billNo is:{}, getProcessInstanceIdByBusinessKey is: {}", billNo,
                        (processInstanceId == null) ? "null": processInstanceId);
                    // 流程未提交时,不展示侧边栏
                    if(processInstanceId == null || processInstanceId == 0) {
                        container.hidePanel(SplitDirection.right, true);
                        container.setCollapse(true);
                    }else {
                        container.hidePanel(SplitDirection.right, false);
                        container.setCollapse(false);
                    }
                }else {
                    // When opened from any other form, the panel is hidden even if a process
                    // exists.
                    container.hidePanel(SplitDirection.right, true);
                    container.setCollapse(true);
                }
            }
        }
        this.refreshWFRecord();
    }
    

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Submit, unsubmit and refresh change or reload the workflow state, so the panel
        // visibility is worked out again for them.
        switch(operateKey) {
            case("submit"):
            case("unsubmit"):
            case("refresh"):
                this.setWorkflowVisible();
                break;
            case("save"):
                this.getView().setVisible(Boolean.TRUE, RIGHTMAIN_PANEL);
                break;
            default:
                break;
        }
        // rightmainpanel is made visible after every operation, whatever its key.
        this.getView().setVisible(Boolean.TRUE, RIGHTMAIN_PANEL);
    }
    
    /**
     * 刷新流程审批记录
     */
    private void refreshWFRecord() {
        String id = this.getId();
        ApprovalRecord approvalRecord = this.getControl("approvalrecordap");
        if (null != approvalRecord) {
            // With no primary key the control gets "0", so it always receives a non-empty business
            // key.
            String businessKey = SWCStringUtils.isEmpty(id) ? "0" : id;
            // The approval record gets an empty parameter map before its business key is set.
            Map<String, Object> shareParams = new HashMap<>(16);
            approvalRecord.setParameters(shareParams);
            approvalRecord.setBusinessKey(businessKey);
        }
    }
    
    /**
     * 获取本单据的id
     */
    private String getId() {
        // The cast requires the form to be opened with a BillShowParameter; a null pk id gives an
        // empty string.
        BillShowParameter param = (BillShowParameter)this.getView().getFormShowParameter();
        Object id = param.getPkId();
        if (null == id) {
            return "";
        } else {
            return param.getPkId().toString();
        }
    }
}
