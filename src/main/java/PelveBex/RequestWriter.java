package PelveBex;

/** Sends a request; its reply is read and dropped at once. */
final class RequestWriter {
    static void skipReply(RequestEncoder encoder) throws ProcessingException {
        encoder.write();
        encoder.node.read(encoder.seq, encoder.command);
    }
}
