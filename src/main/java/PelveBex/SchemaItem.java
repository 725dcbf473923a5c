package PelveBex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A schema file ("rsb:filename") or a table of one ("info:title", "other:keypattern") with its
 * attr elements as columns.
 */
public class SchemaItem {
    final HashMap<String, String> attributes = new HashMap<String, String>();
    final List<SchemaItem> columns = new ArrayList<SchemaItem>();

    public String getAttribute(String name) {
        return attributes.get(name);
    }
}
