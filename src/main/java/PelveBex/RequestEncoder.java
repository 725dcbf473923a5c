/*
 * Wraps a command bound to one node. encode() frames the command's arguments as a RESP array of
 * bulk strings, and write() hands the request to the node, closing that node when the write fails.
 */
package PelveBex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** A command on its way to a node; seq: its place in the reply order. */
class RequestEncoder {
    final RedisNode node;
    final RedisCommand command;
    long seq;
    String[] result;

    RequestEncoder(RedisNode node, RedisCommand command) {
        this.node = node;
        this.command = command;
    }

    byte[] encode() {
        String[] args = command.args();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // For example, the args GET, k become *2\r\n$3\r\nGET\r\n$1\r\nk\r\n. Each length counts
        // the bytes of the encoded argument, not its characters.
        b.writeBytes(Utils.toBytes("*" + args.length + "\r\n"));
        for (String a : args) {
            byte[] v = Utils.toBytes(a);
            b.writeBytes(Utils.toBytes("$" + v.length + "\r\n"));
            b.writeBytes(v);
            b.writeBytes(Utils.toBytes("\r\n"));
        }
        return b.toByteArray();
    }

    void write() throws ProcessingException {
        try {
            node.write(this);
        } catch (IOException ex) {
            // Closes the node before wrapping the I/O error, so the failure also ends that node's
            // connection.
            node.close();
            throw Errors.wrap(ex);
        }
    }
}
