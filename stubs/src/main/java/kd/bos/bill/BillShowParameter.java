// Stand-in for the host platform: what a bill is opened with; a primary key opens a saved bill.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /** The bill status it is opened in; by default the one of its operation status. */
    public BillOperationStatus getBillStatus() {
        return billStatus != null || getStatus() == null ? billStatus : BillOperationStatus.valueOf(getStatus().name());
    }
}
