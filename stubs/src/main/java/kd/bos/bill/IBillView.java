// Stand-in for the host platform: an open bill or base-data form.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
    /** Puts the bill in a state (add, edit, view...), as the host's toolbar does. */
    void setBillStatus(BillOperationStatus status);
}
