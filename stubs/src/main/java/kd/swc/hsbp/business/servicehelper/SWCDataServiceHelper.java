// Stand-in for the neighbouring module kd.swc.hsbp: the payroll apps' entity helper, bound to one entity number;
// the same work as HRBaseServiceHelper over the store.
package kd.swc.hsbp.business.servicehelper;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SWCDataServiceHelper extends HRBaseServiceHelper {
    public SWCDataServiceHelper(String entityName) {
        super(entityName);
    }
}
