// Stand-in for the host platform: an open bill or base-data form.
package kd.bos.mvc.bill;

import kd.bos.bill.IBillView;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Meta;

public class BillView extends FormView implements IBillView {
    @Override
    public void setBillStatus(kd.bos.bill.BillOperationStatus status) {
        updateControlState(getMeta().getNumber(), "billstatus", status);
    }

    public BillView(Meta meta, FormShowParameter parameter) {
        super(meta, parameter);
    }
}
