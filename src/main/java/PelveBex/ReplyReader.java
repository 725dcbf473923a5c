package PelveBex;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads one RESP2 or RESP3 reply from a stream.
 */
public class ReplyReader {
    public RedisReply read(InputStream in) throws IOException {
        int t = in.read();
        String line = line(in);
        switch (t) {
            case '$': case '=': case '!': {
                int n = Integer.parseInt(line);
                if (n < 0)
                    return new RedisReply('$', null, null);
                String s = new String(in.readNBytes(n), StandardCharsets.UTF_8);
                line(in);
                // a verbatim string starts with its format, e.g. "txt:"
                return t == '!' ? new RedisError(s) : new RedisReply('$', t == '=' ? s.substring(4) : s, null);
            }
            case '*': case '~': case '>': case '%': case '|': {
                int n = Integer.parseInt(line);
                if (n < 0)
                    return new RedisReply('*', null, null);
                n *= t == '%' || t == '|' ? 2 : 1;
                List<RedisReply> items = new ArrayList<RedisReply>(n);
                for (int i = 0; i < n; i++)
                    items.add(read(in));
                // attributes come before the reply they describe
                return t == '|' ? read(in) : new RedisReply((char) t, null, items);
            }
            case '-': return new RedisError(line);
            case '_': return new RedisReply('_', null, null);
            default: return new RedisReply((char) t, line, null);
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0)
                throw new EOFException("The server closed the connection");
            b.write(c);
        }
        String s = b.toString(StandardCharsets.UTF_8);
        return s.substring(0, s.length() - 1);
    }
}
