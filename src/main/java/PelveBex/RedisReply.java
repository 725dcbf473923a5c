/*
 * Holds one parsed reply and turns it into plain Java values. An element list converts each
 * element recursively into an ArrayList, nil text becomes null, integer, double and boolean types
 * are parsed from their text, and any other type stays a string.
 */
package PelveBex;

import java.util.ArrayList;
import java.util.List;

/** A reply: RESP type, text (null: nil) or elements (a map's keys and values in turn). */
public class RedisReply {
    public final char type;
    public final String text;
    public final List<RedisReply> items;

    public RedisReply(char type, String text, List<RedisReply> items) {
        this.type = type;
        this.text = text;
        this.items = items;
    }

    public Object toObject() {
        if (items != null) {
            ArrayList<Object> list = new ArrayList<Object>();
            for (RedisReply r : items)
                list.add(r.toObject());
            return list;
        }
        if (text == null)
            return null;
        switch (type) {
            case ':': return Long.valueOf(text);
            // RESP spells infinity and NaN as inf, -inf and nan, which Double.valueOf rejects;
            // "-inf" becomes "-Infinity".
            case ',': return Double.valueOf(text.replace("inf", "Infinity").replace("nan", "NaN"));
            case '#': return "t".equals(text);
            default: return text;
        }
    }
}
