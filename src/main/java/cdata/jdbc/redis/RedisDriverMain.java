/*
 * Command-line entry point that runs exactly one action, chosen by testing the parsed options in a
 * fixed order: node id, SKU, version, console, build info, then a fallback. Any exception from
 * parsing or from an action prints its message and exits with status -1.
 */
package cdata.jdbc.redis;

import core.ProductInfo;
import core.CommandHandler;
import core.Launcher;
import core.ConsoleRunner;
import core.CommandLineParser;
import core.Licensing;
import core.CommandLine;
import core.BuildInfo;

import java.io.InputStreamReader;

public class RedisDriverMain {
  public static void main(String[] args) {
    try {
        CommandLine cl = CommandLineParser.parse(args);
        if(cl.hasOption(CommandLineParser.NODE_ID)) {
            // This initial value is kept when Licensing.getHostname throws, so a node id is still
            // computed and printed, followed by the error message.
            String hostname = "00000000";
            Exception hostnameException = null;
            try{
                hostname = Licensing.getHostname();
            } catch (Exception ex) {
                hostnameException = ex;
            }
            String nodeId = Licensing.getNodeId(hostname);

            System.out.println("Hostname: " + hostname + "\tNodeId: " + nodeId);
            if (hostnameException != null) System.out.println("Error getting hostname: " + hostnameException.getMessage());
        }
        else if (cl.hasOption(CommandLineParser.SKU)) {
            String helpurl = ProductInfo.get("HelpURL");
            String sku = ProductInfo.get("SKU");

            System.out.println("9770\r\nSKU: " + sku + "\r\nHelp URL: " + helpurl);
        }
        else if(cl.hasOption(CommandLineParser.VERSION)) {
            System.out.println("\r\nNorthwind JDBC Driver for Redis 2026 (Build: 26.0.9770.0)\r\nCopyright (c) 2026 Northwind Labs - All rights reserved.");
        }
        else if(cl.hasOption(CommandLineParser.CONSOLE)) {
            ConsoleRunner console = new ConsoleRunner();
            // The console reads its commands from standard input.
            console.setInput(new InputStreamReader(System.in));
            console.run(cl);
        }
        else if(cl.hasOption(CommandLineParser.BUILD_INFO)) {
            System.out.println(BuildInfo.describe());
        }
        else {
            // With no arguments at all the launcher is shown; any arguments that matched none of
            // the options above go to CommandLineParser.execute with a new CommandHandler.
            if((args == null) || (args.length == 0)) {
                new Launcher("en").show();
            }
            else {
                CommandLineParser.execute(new CommandHandler(), cl, "Northwind JDBC Driver For Redis 2026");
            }
        }
    } catch (Exception ex) {
        System.out.println("Error: " + ex.getMessage());
        System.exit(-1);
    }
  }
}
