package PelveBex;

/** A client to one Redis node; DelegatingRedisClient is its public form. */
public interface RedisClient {
}
