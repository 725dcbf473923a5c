package PelveBex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/** One command; deadline: absolute ms, -1 none. */
class RedisCommand implements CommandDescriptor {
    public long deadline = -1;
    List<String[]> argGroups = new ArrayList<String[]>();
    int groupCount = 1;
    RedisProtocol.CommandType commandType;
    boolean replySkipped;

    RedisCommand(String[] args) {
        argGroups.add(args);
    }

    RedisCommand(long deadlineMillis, String text, RedisSettings settings) {
        this(split(text));
        deadline = deadlineMillis;
    }

    /** Splits like redis-cli: on whitespace; "double" (with \ escapes) and 'single' quotes. */
    static String[] split(String text) {
        return Pattern.compile("\"((?:\\\\.|[^\"])*)\"|'([^']*)'|\\S+").matcher(text).results()
                .map(m -> m.group(1) != null ? m.group(1).replaceAll("\\\\(.)", "$1") : m.group(2) != null ? m.group(2) : m.group())
                .toArray(String[]::new);
    }

    String[] args() {
        List<String> all = new ArrayList<String>();
        if (commandType != null)
            all.add(commandType.name());
        for (int g = 0; g < groupCount; g++)
            Collections.addAll(all, argGroups.get(g));
        return all.toArray(new String[0]);
    }

    @Override
    public Object appendArguments(StringBuilder sb, Object argDelim) {
        String[] args = args();
        for (int i = 0; i < args.length; i++) {
            sb.append(i > 0 ? argDelim : "").append(args[i]);
            if (args[i].equalsIgnoreCase("AUTH") && i + 1 < args.length) {
                sb.append(argDelim + "******");
                break;
            }
        }
        return null;
    }

    @Override
    public String getKeyword() {
        return args()[0].toUpperCase();
    }

    /** A non-null result is the reply, then not read. */
    String[] encodeRequest(RequestEncoder encoder) throws ProcessingException {
        encoder.write();
        return null;
    }
}
