package core;

import java.util.*;

/**
 * Columns: 0 name, 1 type, 2 default, 3 value (from the URL, else the default), 4 description,
 * 5 category, 6 basic, 7 required, 8 sensitive, 9 choices, 10 set in the URL, 11 SQL type,
 * 12 ordinal, 13 display value (sensitive masked), 14 URL fragment, 15 differs from the default,
 * 16 numeric, 17 has choices.
 */
public class PropertyInfoReader {
    private final List<String[]> rows;
    private final Properties url;
    private int position = -1;

    PropertyInfoReader(List<String[]> rows, Properties url) { this.rows = rows; this.url = url; }

    public boolean next() { return ++position < rows.size(); }
    public boolean isBasic() { return rows.get(position)[3].contains("b"); }

    public String getColumn(int column) {
        String[] r = rows.get(position);
        String set = null;
        for (String name : url.stringPropertyNames())
            if (name.equalsIgnoreCase(r[0]))
                set = url.getProperty(name);
        String value = set != null ? set : r[2], display = r[3].contains("s") && !value.isEmpty() ? "****" : value, type = r[1].isEmpty() ? "string" : r[1];
        return new String[] { r[0], type, r[2], value, r[5], r[6], "" + isBasic(), "" + r[3].contains("r"), "" + r[3].contains("s"), r[4], "" + (set != null),
                type.equals("int") ? "INTEGER" : type.equals("bool") ? "BOOLEAN" : "VARCHAR", "" + (position + 1), display, set == null ? "" : r[0] + "=" + display + ";",
                "" + !value.equals(r[2]), "" + type.equals("int"), "" + !r[4].isEmpty() }[column];
    }
}
