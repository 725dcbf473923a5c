/*
 * find opens a new SchemaCache, opens the file each format names in rsb:filename, and returns the
 * first item whose info:title matches the table case-insensitively. findTable builds a TableInfo
 * from that item, and getIndexes lists the item's key columns as one PrimaryKey index. The other
 * two checks look only at the command and the properties.
 */
package PelveBex;

import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.schema.Table;

/** Schema-file lookups and the checks a query makes first. */
public final class MetadataHelper {
    private MetadataHelper() {
    }

    /** A bulk-operation table, e.g. "users#TEMP". */
    public static boolean isBulkOperation(Table table) {
        // Upper-cased first, so "users#temp" also counts.
        return table != null && table.getUnquotedName().toUpperCase().endsWith("#TEMP");
    }

    /** No schema files to look in, or the built-in Keys table. */
    public static boolean skipsSchemaLookup(SqlCommand cmd, DriverProperties properties) {
        // An empty or missing Location means there are no schema files to search.
        return Utils.isNullOrEmpty(properties.get("Location")) || "Keys".equalsIgnoreCase(cmd.getTable().getName());
    }

    /** The schema-file table of that title (property "other:keypattern"), or null. */
    public static TableInfo findTable(ConnectionProperties properties, String catalog, String schema, String table, boolean required, boolean caseSensitive) throws Exception {
        SchemaItem item = find((DriverProperties) properties, table);
        if (item == null)
            return null;
        String keyPattern = item.getAttribute("other:keypattern");
        // The name comes from the item's own title, so the schema file's spelling wins over the
        // caller's; the key pattern is also repeated in the property list, empty when absent.
        return new TableInfo(catalog, schema, item.getAttribute("info:title"), "TABLE", null, keyPattern, false, List.of("other:keypattern", Utils.nullToEmpty(keyPattern)));
    }

    /** The key attrs of a schema-file table as its primary-key index. */
    public static IndexInfo[] getIndexes(DriverProperties properties, String catalog, String schema, String table) throws Exception {
        List<IndexInfo> indexes = new ArrayList<>();
        SchemaItem item = find(properties, table);
        // A table not found leaves item null, so the loop does not run and the result is empty.
        for (int i = 0; item != null && i < item.columns.size(); i++) {
            SchemaItem c = item.columns.get(i);
            // A column without a key attribute counts as not a key.
            if (Utils.toBoolean(c.getAttribute("key"), false))
                indexes.add(new IndexInfo(catalog, schema, item.getAttribute("info:title"), false, "PrimaryKey", indexes.size() + 1, c.getAttribute("name")));
        }
        return indexes.toArray(new IndexInfo[0]);
    }

    private static SchemaItem find(DriverProperties properties, String table) {
        // A new cache is made on each call; nothing is kept between lookups.
        SchemaCache cache = new SchemaCache(properties, null);
        for (SchemaItem format : cache.getFormats()) {
            List<SchemaItem> items = cache.getItems(cache.open(format.getAttribute("rsb:filename")));
            // Files that give no items are skipped.
            for (int i = 0; items != null && i < items.size(); i++) {
                String title = items.get(i).getAttribute("info:title");
                // Across formats, the first matching title wins.
                if (table.equalsIgnoreCase(title))
                    return items.get(i);
            }
        }
        return null;
    }
}
