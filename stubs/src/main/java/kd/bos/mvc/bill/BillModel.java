// Stand-in for the host platform: the data model of a bill or base-data form.
package kd.bos.mvc.bill;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public class BillModel extends AbstractFormDataModel {
    public BillModel(MainEntityType type, Listener listener) {
        super(type, listener);
    }
}
