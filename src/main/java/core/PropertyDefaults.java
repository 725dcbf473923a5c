/*
 * Finds a property's catalog default by scanning every row for a case-insensitive match with the
 * enum name, and returns null when no row matches.
 */
package core;

public class PropertyDefaults {
    public static final PropertyDefaults instance = new PropertyDefaults();

    public String get(DriverProperty property) {
        for (PropertyInfoReader r = PropertyCatalog.open(null); r.next();)
            if (r.getColumn(0).equalsIgnoreCase(property.name()))
                return r.getColumn(2);
        return null;
    }
}
