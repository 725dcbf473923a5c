package PelveBex;

/** A client to one Redis node. */
public interface RedisClient {
}
