package PelveBex;

/** An error reply; text is its message. */
public class RedisError extends RedisReply {
    public RedisError(String message) {
        super('-', message, null);
    }
}
