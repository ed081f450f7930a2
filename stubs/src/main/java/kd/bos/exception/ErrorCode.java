// Stand-in for the host platform: an error code and its message.
package kd.bos.exception;

public class ErrorCode implements java.io.Serializable {
    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
