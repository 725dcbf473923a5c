/*
 * Copies java Properties into a case-insensitive map for get, creates a logger from those
 * properties on first use, and keeps a concurrent map of optional parsed elements.
 */
package PelveBex;

import java.util.Properties;
import java.util.TreeMap;

public class DriverProperties implements ConnectionProperties {
    /**
     * Names differing only in case share one entry, so of two such properties only one value
     * survives.
     */
    private final TreeMap<String, String> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private RedisLogger logger;
    /**
     * Concurrent, so several threads may read and fill it at once.
     */
    final java.util.Map<String, java.util.Optional<XmlElement>> schemaFiles = new java.util.concurrent.ConcurrentHashMap<>();

    public DriverProperties(Properties props) {
        for (String name : props.stringPropertyNames())
            values.put(name, props.getProperty(name));
    }

    public String get(String name) {
        return values.get(name);
    }

    /** A table defined by a schema file in Location, or null. */
    public TableInfo findTable(String catalog, String schema, String table) throws Exception {
        // Only the table name decides the match; catalog and schema are copied into the result.
        return MetadataHelper.findTable(this, catalog, schema, table, false, false);
    }

    /**
     * Synchronized, so concurrent first calls still create a single logger.
     */
    public synchronized RedisLogger getLogger() {
        if (logger == null)
            logger = new RedisLogger(get("Logfile"), Utils.toInt(get("Verbosity"), 0), get("MaxLogFileSize"));
        return logger;
    }
}
