// Stand-in for the neighbouring module kd.swc.hsbp: the verdict of import checks: success until failed.
package kd.swc.hsbp.business.imports;

import java.io.Serializable;

import kd.bos.entity.validate.ErrorLevel;

public class ValidateResults implements Serializable {
    private static final long serialVersionUID = 1L;
    private final ErrorLevel errorLevel;
    private boolean success = true;

    public ValidateResults() {
        this(ErrorLevel.Error);
    }

    public ValidateResults(ErrorLevel errorLevel) {
        this.errorLevel = errorLevel;
    }

    public ErrorLevel getErrorLevel() {
        return errorLevel;
    }

    public void failed() {
        success = false;
    }

    public boolean isSuccess() {
        return success;
    }
}
