package PelveBex;

public class RedisError extends RedisReply {
    public RedisError(String message) {
        super('-', message, null);
    }
}
