package kd.swc.hpdi.common.entity;

import java.io.Serializable;

/**
 * Outcome of a service call: whether it succeeded, the error message when it did not, and the
 * result.
 */
public class ResponseDTO<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;

    private String errorMsg;

    private T result;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }
}
