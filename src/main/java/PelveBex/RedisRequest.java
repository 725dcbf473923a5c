/*
 * Pairs one command with the node it goes to. send runs encodeRequest through a fresh encoder and
 * keeps the result on it; readResponse then reads the reply for that encoder's sequence number,
 * throws a ProcessingException on an error reply and otherwise returns a list.
 */
package PelveBex;

import java.util.ArrayList;
import java.util.Arrays;

class RedisRequest {
    private final RedisCommand command;
    private final RedisNode node;

    RedisRequest(RedisCommand command, RedisNode node) {
        this.command = command;
        this.node = node;
    }

    RequestEncoder send() throws ProcessingException {
        RequestEncoder encoder = new RequestEncoder(node, command);
        encoder.result = command.encodeRequest(encoder);
        return encoder;
    }

    ArrayList<Object> readResponse(RequestEncoder encoder) throws ProcessingException {
        // When the command skips its reply, the encode result stands in as the single element.
        if (command.replySkipped)
            return new ArrayList<Object>(Arrays.asList(encoder.result));
        RedisReply reply = node.read(encoder.seq, command);
        if (reply instanceof RedisError)
            throw new ProcessingException(reply.text);
        Object value = reply.toObject();
        // An aggregate comes back as its converted list, and a scalar is wrapped in a one-element
        // list.
        return reply.items != null ? (ArrayList<Object>) value : new ArrayList<Object>(Arrays.asList(value));
    }
}
