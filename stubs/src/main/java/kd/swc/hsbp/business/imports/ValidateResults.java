// Stand-in for the neighbouring module kd.swc.hsbp: the verdict of import checks: success until failed.
package kd.swc.hsbp.business.imports;

import java.io.Serializable;

import kd.bos.entity.validate.ErrorLevel;

public class ValidateResults implements Serializable {
    private boolean success = true;

    public ValidateResults() {
    }

    /** The level of the checks' messages; the messages themselves are shown by the checks. */
    public ValidateResults(ErrorLevel errorLevel) {
    }

    public void failed() {
        success = false;
    }

    public boolean isSuccess() {
        return success;
    }
}
