// Stand-in for the neighbouring module kd.swc.hsbp: history-model base data; tells a history version's page.
package kd.swc.hsbp.business.historynew;

import kd.bos.form.IFormView;

public class BaseDataHisHelper {
    private BaseDataHisHelper() {
    }

    /** True when the form shows a history version (opened with custom param isHisPage = true). */
    public static boolean isHisPage(IFormView view) {
        Object his = view.getFormShowParameter().getCustomParam("isHisPage");
        return his != null && Boolean.parseBoolean(his.toString());
    }
}
