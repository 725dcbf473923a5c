package PelveBex;

/** Commands sent under their own type rather than as plain text. */
final class RedisProtocol {
    enum CommandType { HELLO }
}
