package PelveBex;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.schema.Table;

/**
 * Table lookups in the schema files, and the checks a query makes before it runs.
 */
public final class MetadataHelper {
    private MetadataHelper() {
    }

    /** A bulk-operation table, e.g. "users#TEMP". */
    public static boolean isBulkOperation(Table table) {
        return table != null && table.getName().toUpperCase().endsWith("#TEMP");
    }

    /** No schema files to look in, or the built-in Keys table. */
    public static boolean skipsSchemaLookup(SqlCommand cmd, DriverProperties properties) {
        return Utils.isNullOrEmpty(properties.get("Location")) || "Keys".equalsIgnoreCase(cmd.getTable().getName());
    }

    /** The schema-file table of that title (properties "other:keypattern", "rsb:filename"), or null; required throws instead. */
    public static TableInfo findTable(ConnectionProperties properties, String catalog, String schema, String table, boolean required, boolean caseSensitive) throws Exception {
        SchemaItem item = find((DriverProperties) properties, table, caseSensitive);
        if (item == null) {
            if (required)
                throw Errors.create(new ErrorInfo(Utils.format("The table '{0}' is not defined in the schema files.", table)));
            return null;
        }
        String keyPattern = item.getAttribute("other:keypattern");
        List<String> props = new ArrayList<String>(List.of("other:keypattern", Utils.nullToEmpty(keyPattern), "rsb:filename", item.getAttribute("rsb:filename")));
        return new TableInfo(catalog, schema, item.getAttribute("info:title"), "TABLE", null, keyPattern, false, props);
    }

    /** The key attrs of a schema-file table as its primary-key index. */
    public static IndexInfo[] getIndexes(DriverProperties properties, String catalog, String schema, String table) throws Exception {
        List<IndexInfo> indexes = new ArrayList<IndexInfo>();
        SchemaItem item = find(properties, table, false);
        for (int i = 0; item != null && i < item.columns.size(); i++) {
            SchemaItem c = item.columns.get(i);
            if (Utils.toBoolean(c.getAttribute("key"), false))
                indexes.add(new IndexInfo(catalog, schema, item.getAttribute("info:title"), false, "PrimaryKey", indexes.size() + 1, c.getAttribute("name")));
        }
        return indexes.toArray(new IndexInfo[0]);
    }

    private static SchemaItem find(DriverProperties properties, String table, boolean caseSensitive) {
        SchemaCache cache = new SchemaCache(properties, null);
        for (SchemaItem format : cache.getFormats()) {
            String file = format.getAttribute("rsb:filename");
            List<SchemaItem> items = cache.getItems(cache.open(file));
            for (int i = 0; items != null && i < items.size(); i++) {
                String title = items.get(i).getAttribute("info:title");
                if (caseSensitive ? table.equals(title) : table.equalsIgnoreCase(title)) {
                    items.get(i).attributes.put("rsb:filename", file);
                    return items.get(i);
                }
            }
        }
        return null;
    }
}
