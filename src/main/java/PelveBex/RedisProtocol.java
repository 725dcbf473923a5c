package PelveBex;

/**
 * Commands the driver sends under their own type rather than as plain text.
 */
final class RedisProtocol {
    enum CommandType { HELLO }
}
