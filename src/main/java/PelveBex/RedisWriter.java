package PelveBex;

/**
 * Common parent of the interfaces that wrap Redis write instructions.
 */
public interface RedisWriter
{
}
