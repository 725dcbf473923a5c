/*
 * Turns an ErrorInfo or any Throwable into a ProcessingException.
 */
package PelveBex;

public final class Errors {
    private Errors() {
    }

    public static ProcessingException create(ErrorInfo info) {
        return new ProcessingException(info.message, info.code, info.category, null);
    }

    public static ProcessingException wrap(Throwable ex) {
        // An existing ProcessingException is returned as is, keeping its code and category;
        // anything else gets code 0, GENERAL and the original as cause.
        if (ex instanceof ProcessingException)
            return (ProcessingException) ex;
        return new ProcessingException(Utils.getMessage(ex), 0, ErrorCategory.GENERAL, ex);
    }
}
