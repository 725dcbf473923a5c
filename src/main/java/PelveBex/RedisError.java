package PelveBex;

/**
 * An error reply of the server.
 */
public class RedisError extends RedisReply {
    public RedisError(String message) {
        super('-', message, null);
    }

    public String getMessage() {
        return text;
    }
}
