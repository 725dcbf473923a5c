/*
 * Finds the .rsd schema files in the folder named by the driver's Location property and turns
 * their XML into table descriptions. getFormats lists the files. open parses and validates one
 * file and caches the outcome in the schemaFiles map of the DriverProperties. getItems walks an
 * opened tree and collects each info element as a table, with that element's attr children as its
 * columns. A file that fails is logged on its first open and is then returned as null.
 */
package PelveBex;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/** The .rsd schema files in the Location folder (every caller passes location null). */
public class SchemaCache {
    private final DriverProperties properties;
    private final String location;

    public SchemaCache(DriverProperties properties, String location) {
        this.properties = properties;
        this.location = properties.get("Location");
    }

    public List<SchemaItem> getFormats() {
        List<SchemaItem> formats = new ArrayList<>();
        // An empty or missing Location lists nothing, and listFiles also returns null when the
        // path is not a readable directory. The extension test ignores case, so Users.RSD is
        // included.
        File[] files = Utils.isNullOrEmpty(location) ? null : new File(location).listFiles((d, n) -> n.toLowerCase().endsWith(".rsd"));
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                SchemaItem item = new SchemaItem();
                item.attributes.put("rsb:filename", f.getPath());
                formats.add(item);
            }
        }
        return formats;
    }

    /** The file's validated element tree, or null when it is invalid (logged and skipped). */
    public XmlElement open(String file) {
        // The result is wrapped in Optional because computeIfAbsent stores nothing for a null
        // value. This way an invalid file is cached as empty and is not parsed or logged again.
        return properties.schemaFiles.computeIfAbsent(file, f -> Optional.ofNullable(parse(f))).orElse(null);
    }

    private XmlElement parse(String file) {
        try {
            XmlElement root = XmlElement.parse(new File(file));
            ElementChecker.validate(root, new ValidationContext());
            return root;
        } catch (Exception ex) {
            properties.getLogger().log(1, LogCategories.GENERAL, "Schema file '" + file + "' skipped: " + Utils.getMessage(ex));
            return null;
        }
    }

    public List<SchemaItem> getItems(XmlElement root) {
        // A null root, which open returns for an invalid file, yields null rather than an empty
        // list.
        if (root == null)
            return null;
        List<SchemaItem> items = new ArrayList<>();
        collect(root, items);
        return items;
    }

    private static void collect(XmlElement e, List<SchemaItem> items) {
        for (XmlElement c : e.getChildren()) {
            // Matches info with or without a namespace prefix, such as rsb:info. Other elements
            // are searched recursively. Below an info element, only its direct attr children are
            // read.
            if (c.name.matches("(\\w+:)?info")) {
                SchemaItem item = new SchemaItem();
                // Unprefixed attribute names gain the info: prefix, so title becomes info:title;
                // prefixed names such as other:keypattern are kept unchanged.
                c.attributes.forEach((k, v) -> item.attributes.put(k.contains(":") ? k : "info:" + k, v));
                for (XmlElement a : c.getChildren()) {
                    if (!a.name.matches("(\\w+:)?attr"))
                        continue;
                    SchemaItem column = new SchemaItem();
                    column.attributes.putAll(a.attributes);
                    item.columns.add(column);
                }
                items.add(item);
            } else
                collect(c, items);
        }
    }
}
