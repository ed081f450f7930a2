// Stand-in for the neighbouring module kd.swc.hsbp: reads the saved verify bills (hpdi_verifybill) of a summary
// verify bill.
package kd.swc.hsbp.business.cloudcolla.verify;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class VerifyBillDataService {
    private static final VerifyBillDataService INSTANCE = new VerifyBillDataService();

    public static VerifyBillDataService getInstance() {
        return INSTANCE;
    }

    /** {"success": true, "data": the verify bills (with their entryentity) whose summarybill is the given id}. */
    public Map<String, Object> queryVerifyBillBySummaryId(long summaryBillId) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        result.put("data", Arrays.asList(new SWCDataServiceHelper("hpdi_verifybill").loadDynamicObjectArray(
                new QFilter[]{new QFilter("summarybill", "=", summaryBillId)})));
        return result;
    }
}
