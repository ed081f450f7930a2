// Stand-in for the host platform: what a bill is opened with; a primary key opens a saved bill.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private Object pkId;
    private OperationStatus billStatus;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public OperationStatus getBillStatus() {
        return billStatus == null ? getStatus() : billStatus;
    }

    public void setBillStatus(OperationStatus billStatus) {
        this.billStatus = billStatus;
    }
}
