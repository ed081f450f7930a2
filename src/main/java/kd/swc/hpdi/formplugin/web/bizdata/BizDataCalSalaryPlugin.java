/*
 * Shows how many rows are selected in the parent list in the "totalnum" label before binding, and
 * after a "dosave" operation returns "hpdi_bizdatacalsalary" to the parent and closes itself.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;

/**
 * 显示父列表所选数据条数，保存后返回父页面并关闭
 */
public class BizDataCalSalaryPlugin extends AbstractFormPlugin {


    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        init();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        switch (key) {
            case "dosave":
                afterSaveDo();
                break;
            default:
                break;
        }
    }

    private void init() {
        // The parent view is cast to a list view, so this form must be opened from a list.
        IListView listView = (IListView) this.getView().getParentView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        Label labelTotal = this.getView().getControl("totalnum");
        labelTotal.setText(String.valueOf(selectedRows.size()));
    }

    private void afterSaveDo() {
        // Data is returned to the parent before the form is closed.
        this.getView().returnDataToParent("hpdi_bizdatacalsalary");
        this.getView().close();
    }
}
