package PelveBex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** A schema file ("rsb:filename") or a table of one ("info:title", "other:keypattern"; attrs as columns). */
public class SchemaItem {
    final HashMap<String, String> attributes = new HashMap<>();
    final List<SchemaItem> columns = new ArrayList<>();

    public String getAttribute(String name) {
        return attributes.get(name);
    }
}
