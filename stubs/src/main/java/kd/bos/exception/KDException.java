// Stand-in for the host platform: a platform error with its code.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private final ErrorCode errorCode;

    /**
     * The message is args[0]; the platform formats the code's message with the args.
     */
    public KDException(ErrorCode errorCode, Object... args) {
        super(args != null && args.length > 0 && args[0] != null ? String.valueOf(args[0]) : errorCode.getMessage());
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(args != null && args.length > 0 && args[0] != null ? String.valueOf(args[0]) : errorCode.getMessage(), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
