package PelveBex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sends one command to a node and reads its reply as a list.
 */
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

    /** An array reply gives its elements, any other reply a one-element list; an error reply throws. */
    ArrayList<Object> readResponse(RequestEncoder encoder) throws ProcessingException {
        if (command.replySkipped)
            return new ArrayList<Object>(Arrays.asList(encoder.result));
        RedisReply reply = node.read(encoder.seq, command);
        if (reply instanceof RedisError)
            throw new ProcessingException(reply.text);
        ArrayList<Object> list = new ArrayList<Object>();
        if (reply.items != null)
            list.addAll((List<?>) reply.toObject());
        else
            list.add(reply.toObject());
        return list;
    }
}
