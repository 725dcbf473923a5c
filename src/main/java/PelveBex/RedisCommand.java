package PelveBex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One command: its type (if not plain text), its argument groups, its deadline (absolute ms, -1 none). */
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

    /** Splits like redis-cli: on whitespace, with "double" (backslash escapes) and 'single' quoted parts. */
    static String[] split(String text) {
        List<String> args = new ArrayList<String>();
        Matcher m = Pattern.compile("\"((?:\\\\.|[^\"])*)\"|'([^']*)'|\\S+").matcher(text);
        while (m.find())
            args.add(m.group(1) != null ? m.group(1).replaceAll("\\\\(.)", "$1") : m.group(2) != null ? m.group(2) : m.group());
        return args.toArray(new String[0]);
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
            // credentials are masked
            if (args[i].equalsIgnoreCase("AUTH") && i + 1 < args.length) {
                sb.append(argDelim).append("******");
                break;
            }
        }
        return null;
    }

    @Override
    public String getKeyword() {
        String[] args = args();
        return args.length > 0 ? args[0].toUpperCase() : null;
    }

    /** A non-null result stands for the reply, which then is not read. */
    String[] encodeRequest(RequestEncoder encoder) throws ProcessingException {
        encoder.write();
        return null;
    }
}
