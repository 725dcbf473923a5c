/*
 * Builds three lines of text: product and version from ProductInfo, then the Java version and
 * vendor from system properties.
 */
package core;

/** Describes the running build: product, version and Java. */
public class BuildInfo {
    public static String describe() {
        return new StringBuilder()
            .append("Product: ").append(ProductInfo.get("Product"))
            .append("\nVersion: ").append(ProductInfo.get("Version"))
            .append("\nJava: ").append(System.getProperty("java.version")).append(" (").append(System.getProperty("java.vendor")).append(')')
            .toString();
    }
}
