/*
 * Message, code and category of an error, built directly or through the Builder and turned into an
 * exception by Errors.create.
 */
package PelveBex;

public class ErrorInfo {
    String message;
    int code;
    ErrorCategory category = ErrorCategory.GENERAL;

    public ErrorInfo(String message) {
        this.message = message;
    }

    public static class Builder {
        /**
         * The builder changes one ErrorInfo, and build returns that same object each time.
         */
        private final ErrorInfo info = new ErrorInfo(null);

        public Builder category(ErrorCategory category) {
            info.category = category;
            return this;
        }

        public Builder code(int code) {
            info.code = code;
            return this;
        }

        public Builder message(String pattern, Object[] args) {
            // The message is formatted from the pattern and args at once.
            info.message = Utils.format(pattern, args);
            return this;
        }

        public ErrorInfo build() {
            return info;
        }
    }
}
