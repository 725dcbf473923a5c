package PelveBex;

/** Sends a request; its reply is read and dropped at once, an error reply thrown. */
final class RequestWriter {
    static void skipReply(RequestEncoder encoder) throws ProcessingException {
        encoder.write();
        if (encoder.node.read(encoder.seq, encoder.command) instanceof RedisError e)
            throw new ProcessingException(e.text);
    }
}
