/*
 * Opens the person info page inside the personinfoflex container of the summary verify bill view
 * while data is being bound. The child page is read-only when the bill is in view, submitted or
 * audited status and editable otherwise. It receives the person, employee, cmpemp and depemp ids
 * and the flow type as custom parameters.
 */
package kd.swc.hpdi.formplugin.web.verify;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.swc.hsbp.formplugin.web.SWCCoreBaseBillEdit;

/**
 * 汇总核算单-查看页面-人员信息
 */
public class SummaryVerifyBillViewPersonInfoEdit extends SWCCoreBaseBillEdit {
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);

        // 显示子页面
        getView().setVisible(Boolean.TRUE, "personinfoflex");

        FormShowParameter formShowParameter = new FormShowParameter();
        // 设置子页面标识
        formShowParameter.setFormId("hpdi_verpersoninfo");
        // 页面打开方式
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // 目标容器标识
        formShowParameter.getOpenStyle().setTargetKey("personinfoflex");

        // The cast assumes the view was opened as a bill; a plain form parameter would throw
        // ClassCastException.
        BillShowParameter billFormParameter = (BillShowParameter) getView().getFormShowParameter();
        BillOperationStatus billStatus = billFormParameter.getBillStatus();
        // 查看、已提交、已审核状态下子页面只读
        Set<BillOperationStatus> viewStatus = new HashSet<>(16);
        viewStatus.add(BillOperationStatus.VIEW);
        viewStatus.add(BillOperationStatus.SUBMIT);
        viewStatus.add(BillOperationStatus.AUDIT);
        // Any status outside these three opens the child page for editing.
        formShowParameter.setStatus(viewStatus.contains(billStatus) ? OperationStatus.VIEW : OperationStatus.EDIT);

        Map<String, Object> paramMap = new HashMap<>(16);

        // Each reference is passed twice: its .id value under a VId key and its .boid value under
        // an Id key. employeeId, employeeVId, depEmpId and personId are the keys
        // VerifyPersonInfoCardEdit reads.
        DynamicObject dataEntity = getModel().getDataEntity();
        // 人员版本id
        paramMap.put("personVId", dataEntity.getLong("person.id"));
        // 任职版本id
        paramMap.put("employeeVId", dataEntity.getLong("employee.id"));
        // 职业生涯版本id
        paramMap.put("cmpEmpVId", dataEntity.getLong("cmpemp.id"));
        // 组织版本id
        paramMap.put("depEmpVId", dataEntity.getLong("depemp.id"));
        // 人员id
        paramMap.put("personId", dataEntity.getLong("person.boid"));
        // 任职id
        paramMap.put("employeeId", dataEntity.getLong("employee.boid"));
        // 职业生涯id
        paramMap.put("cmpEmpId", dataEntity.getLong("cmpemp.boid"));
        // 组织id
        paramMap.put("depEmpId", dataEntity.getLong("depemp.boid"));
        // 流程类型
        paramMap.put("flowtype", dataEntity.getString("flowtype"));
        formShowParameter.setCustomParams(paramMap);
        // 显示子页面
        getView().showForm(formShowParameter);
    }
}
