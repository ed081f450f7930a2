// Stand-in for the neighbouring module kd.swc.hsbp: the payroll security platform's marks on forms opened from
// payroll pages. The platform is switched off in the stand-in, so the checks let every form open.
package kd.swc.hsbp.business.servicehelper;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;

public class SWCSecurityServiceHelper {
    public static final String SECURITY_FLAG = "swcsecurityflag";

    public static void setSwcSecurityFlag(FormShowParameter parameter) {
        parameter.setCustomParam(SECURITY_FLAG, Boolean.TRUE);
    }

    public static void checkSwcSecurityFlag(PreOpenFormEventArgs args) {
    }

    public static void checkSwcSecurityFlagForWidgets(PreOpenFormEventArgs args) {
    }
}
