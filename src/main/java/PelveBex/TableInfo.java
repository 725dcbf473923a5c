/*
 * Describes one table with a fixed catalog, schema, name, type and remarks, plus a property list
 * that is looked up by name.
 */
package PelveBex;

import java.util.List;

/**
 * A table, with its extra properties as a flat list of alternating names and values.
 */
public class TableInfo {
    public final String catalog;
    public final String schema;
    public final String name;
    public final String type;
    public final String remarks;
    public final List<String> properties;

    public TableInfo(String catalog, String schema, String name, String type, String remarks, String keyPattern, boolean temporary, List<String> properties) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.type = type;
        this.remarks = remarks;
        this.properties = properties;
    }

    public String getProperty(String name) {
        // Walks the list two entries at a time and returns the value after the first name that
        // matches case-insensitively; ["KeyPattern", "user:*"] gives "user:*" for "keypattern". A
        // null list, an absent name or a trailing name without a value gives null.
        for (int i = 0; properties != null && i + 1 < properties.size(); i += 2) {
            if (properties.get(i).equalsIgnoreCase(name))
                return properties.get(i + 1);
        }
        return null;
    }
}
