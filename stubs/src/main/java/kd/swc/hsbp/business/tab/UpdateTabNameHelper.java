// Stand-in for the neighbouring module kd.swc.hsbp: names a saved record's tab after one of its fields.
package kd.swc.hsbp.business.tab;

import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;

public class UpdateTabNameHelper {
    private UpdateTabNameHelper() {
    }

    /** A saved record's tab shows "<form caption> - <field value>"; new records keep the form caption. */
    public static void updateTabName(IFormView view, String field) {
        if (view.getFormShowParameter().getStatus() == OperationStatus.ADDNEW || view.getModel() == null) {
            return;
        }
        Object value = view.getModel().getValue(field);
        if (value == null || value.toString().isEmpty()) {
            return;
        }
        String caption = view.getModel().getDataEntityType().getDisplayName().getLocaleValue() + " - " + value;
        view.getFormShowParameter().setCaption(caption);
        view.updateControlState(view.getFormShowParameter().getFormId(), "caption", caption);
    }
}
