// Stand-in for the neighbouring module kd.swc.hsbp: the operation log of the salary cloud: one line per
// operation on a bill (the form, the operation, the bill number and what happened), shown in the journal.
package kd.swc.hsbp.business.log;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.log.LogServiceHelper;

public class SWCOpLogServiceHelper {
    public static void addOpLog(IFormView view, String operationKey, String billNo, MultiLangEnumBridge description) {
        LogServiceHelper.addLog(view, operationKey + (billNo == null ? "" : " " + billNo), description.loadKDString());
    }
}
