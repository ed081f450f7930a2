// Stand-in for the host platform: the business operation log: the form, the operation and what happened; the
// journal shows each entry.
package kd.bos.servicehelper.log;

import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;

public class LogServiceHelper {
    public static void addLog(IFormView view, String operation, String description) {
        Host.get().log((FormView) view, "log: " + operation + ": " + description);
    }
}
