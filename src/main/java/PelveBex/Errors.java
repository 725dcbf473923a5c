package PelveBex;

/**
 * Makes the engine's exceptions from error details or from other exceptions.
 */
public final class Errors {
    private Errors() {
    }

    public static ProcessingException create(ErrorInfo info) {
        return new ProcessingException(info.message, info.code, info.category, null);
    }

    /**
     * A ProcessingException is returned as it is; anything else is wrapped with its message.
     */
    public static ProcessingException wrap(Throwable ex) {
        if (ex instanceof ProcessingException)
            return (ProcessingException) ex;
        return new ProcessingException(Utils.getMessage(ex), 0, ErrorCategory.GENERAL, ex);
    }
}
