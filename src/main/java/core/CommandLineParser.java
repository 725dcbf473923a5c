/*
 * Turns arguments into a CommandLine of lower-cased option names and their values. execute prints
 * the title, each option it treats as unknown, and then the usage.
 */
package core;

import java.util.LinkedHashMap;
import java.util.Map;

/** Parses "-name" options (case-insensitive); -console takes the connection string that follows. */
public class CommandLineParser {
    public static final String NODE_ID = "nodeid";
    public static final String SKU = "sku";
    public static final String VERSION = "version";
    public static final String CONSOLE = "console";
    public static final String BUILD_INFO = "buildinfo";
    public static final String HELP = "help";

    public static CommandLine parse(String[] args) throws Exception {
        Map<String, String> options = new LinkedHashMap<>();
        for (int i = 0; args != null && i < args.length; i++) {
            // Each argument must be '-' plus at least one character. A bare "-" or a word without
            // a dash throws.
            if (args[i].length() < 2 || args[i].charAt(0) != '-') throw new Exception("Unexpected argument: " + args[i]);
            String name = args[i].substring(1).toLowerCase();
            // Only console reads a value. A repeated option keeps its first position in the map
            // but takes the latest value.
            if (!name.equals(CONSOLE)) options.put(name, null);
            else if (i + 1 < args.length) options.put(name, args[++i]);
            else throw new Exception("-" + CONSOLE + " needs a connection string");
        }
        return new CommandLine(options);
    }

    public static void execute(CommandHandler handler, CommandLine cl, String title) {
        System.out.println(title);
        // Every option other than help is reported as unknown here.
        for (String name : cl.names())
            if (!name.equals(HELP)) System.out.println("Unknown option: -" + name);
        System.out.println(handler.usage());
    }
}
