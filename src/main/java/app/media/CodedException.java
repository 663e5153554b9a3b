/*
 * Checked exception carrying, besides its message, a numeric error code and a free-form detail
 * string, both fixed at construction.
 */
package app.media;

public class CodedException extends Exception {
    private String detail;
    private int errorCode;

    public CodedException(String message, String detail, int errorCode) {
        super(message);
        this.errorCode = errorCode;
        this.detail = detail;
    }

    public CodedException(String message, String detail, int errorCode, Throwable cause) {
        super(message);
        // The cause is attached with initCause, which a throwable accepts only once.
        initCause(cause);
        this.errorCode = errorCode;
        this.detail = detail;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getDetail() {
        return detail;
    }
}
