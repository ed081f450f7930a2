// Stand-in for the host platform: an error an operation met on one row.
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo, java.io.Serializable {
    private String errorCode;
    private String message;
    private Object pkValue;

    public OperateErrorInfo(String errorCode, String message, Object pkValue) {
        this.errorCode = errorCode;
        this.message = message;
        this.pkValue = pkValue;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public Object getPkValue() {
        return pkValue;
    }
}
