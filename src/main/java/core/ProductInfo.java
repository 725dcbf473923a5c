/*
 * Returns fixed product strings by key, with an empty string for unknown keys, and derives a node
 * id from the host name.
 */
package core;

public final class ProductInfo {
    public static String get(String name) {
        switch (name) {
        case "Product": return "Northwind JDBC Driver for Redis";
        case "Version": return "26.0.9770.0";
        case "Datasource": case "RealDB": return "Redis";
        case "License": return "None (licensing stand-in)";
        case "SKU": return "redis-jdbc";
        case "HelpURL": return "README.md";
        // The node id is the CRC32 of the upper-cased host name as eight hex digits; if the host
        // name cannot be read, a fixed string is hashed instead.
        case "NodeId":
            try {
                return Licensing.getNodeId(Licensing.getHostname());
            } catch (Exception e) {
                return Licensing.getNodeId("00000000");
            }
        default: return "";
        }
    }

    /**
     * version(2) splits 26.0.9770.0 at the dots and returns 9770; a part past the end throws.
     */
    static int version(int part) { return Integer.parseInt(get("Version").split("\\.")[part]); }
}
