/*
 * Loads the property list once from the properties.txt resource beside the class, and parses JDBC
 * URLs into Properties. open pairs the two in a PropertyInfoReader.
 */
package core;

import java.util.*;
import PelveBex.Utils;

public final class PropertyCatalog {
    /** From properties.txt: [category] lines, then name|type (empty: string)|default|flags (b basic, r required, s sensitive)|choices|description. */
    private static final List<String[]> rows = new ArrayList<>();

    static {
        Scanner in = new Scanner(PropertyCatalog.class.getResourceAsStream("properties.txt"), "UTF-8");
        for (String category = ""; in.hasNextLine();) {
            String line = in.nextLine();
            if (line.startsWith("["))
                category = line.substring(1, line.length() - 1);
            else
                rows.add((line + "|" + category).split("\\|", -1));
        }
    }

    public static Properties parse(String url) {
        Properties props = new Properties();
        // The prefix match ignores case and accepts any word after jdbc:, so jdbc:REDIS:A = 1;
        // yields A=1 after trimming; parts that splitFirst does not return as two pieces are
        // skipped.
        for (String part : Utils.nullToEmpty(url).replaceFirst("(?i)^jdbc:\\w+:", "").split(";")) {
            String[] pair = Utils.splitFirst(part, "=");
            if (pair.length == 2)
                props.setProperty(pair[0].trim(), pair[1].trim());
        }
        return props;
    }

    public static PropertyInfoReader open(String url) { return new PropertyInfoReader(rows, parse(url)); }
}
