/*
 * Holds one static runtime key and a JDBC URL prefix for each instance.
 */
package core;

public class DriverSettings {
    public static String runtimeKey;
    public String urlPrefix = "jdbc:redis:";
}
