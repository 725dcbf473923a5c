/*
 * Parses one reply from a RESP byte stream. The first byte selects the reply type, and the rest of
 * that line holds either a length or the value itself. Aggregates read their elements by calling
 * read again. Nulls, blob errors and verbatim strings are normalised, and attributes are read and
 * dropped, so the caller sees only the reply they annotate.
 */
package PelveBex;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Reads one RESP2 or RESP3 reply from a stream. */
public class ReplyReader {
    public RedisReply read(InputStream in) throws IOException {
        int t = in.read();
        String line = line(in);
        // Only length-prefixed types parse the header as a count, so "$-1" or "*-1" gives n = -1
        // and a null reply.
        int n = "$=!*~>%|".indexOf(t) >= 0 ? Integer.parseInt(line) : 0;
        if (n < 0 || t == '_')
            return new RedisReply((char) t, null, null);
        if (t == '-')
            return new RedisError(line);
        if ("$=!".indexOf(t) >= 0) {
            String s = new String(in.readNBytes(n), StandardCharsets.UTF_8);
            line(in);
            // verbatim strings start with "txt:"
            return t == '!' ? new RedisError(s) : new RedisReply('$', t == '=' ? s.substring(4) : s, null);
        }
        if ("*~>%|".indexOf(t) < 0)
            return new RedisReply((char) t, line, null);
        List<RedisReply> items = new ArrayList<RedisReply>();
        // Maps and attributes hold n key/value pairs, so they read 2n elements; "%1" reads one key
        // and one value.
        for (int i = 0; i < n * (t == '%' || t == '|' ? 2 : 1); i++)
            items.add(read(in));
        // attributes precede their reply
        return t == '|' ? read(in) : new RedisReply((char) t, null, items);
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            // A -1 from read means the stream ended before a newline.
            if (c < 0)
                throw new EOFException("The server closed the connection");
            b.write(c);
        }
        String s = b.toString(StandardCharsets.UTF_8);
        // Drops the '\r' that precedes the newline in RESP framing.
        return s.substring(0, s.length() - 1);
    }
}
