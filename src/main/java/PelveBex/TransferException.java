/*
 * Unchecked exception that carries a numeric code with its message, which getCode returns.
 */
package PelveBex;

public class TransferException extends RuntimeException {
    private final int code;

    public TransferException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
