/*
 * Supplies the usage text that CommandLineParser.execute prints. Option names come from
 * CommandLineParser's constants, so renaming one there changes this text. Console is the only
 * option shown with an argument, a connection string.
 */
package core;

public class CommandHandler {
    public String usage() {
        return "Usage: java -jar redis-jdbc.jar [option]\n"
            + "  -" + CommandLineParser.NODE_ID + "                print the host name and node id\n"
            + "  -" + CommandLineParser.SKU + "                   print the build, SKU and help URL\n"
            + "  -" + CommandLineParser.VERSION + "               print the version\n"
            + "  -" + CommandLineParser.BUILD_INFO + "             describe the build\n"
            + "  -" + CommandLineParser.CONSOLE + " <connection>  run SQL read from standard input, one statement a line\n"
            + "  (no option)            open the launcher window";
    }
}
