/*
 * A checked exception with a numeric code and an ErrorCategory; the message-only constructor uses
 * code 0, GENERAL and no cause.
 */
package PelveBex;

public class ProcessingException extends Exception {
    private final int code;
    private final ErrorCategory category;

    public ProcessingException(String message) {
        this(message, 0, ErrorCategory.GENERAL, null);
    }

    public ProcessingException(String message, int code, ErrorCategory category, Throwable cause) {
        // The cause is passed on, so stack traces show the wrapped error.
        super(message, cause);
        this.code = code;
        this.category = category;
    }

    public int getCode() {
        return code;
    }

    public ErrorCategory getCategory() {
        return category;
    }
}
