/*
 * Holds one catalog name; fromNames builds one Catalog per name, in array order.
 */
package PelveBex;

public class Catalog {
    public final String name;

    public Catalog(String name) {
        this.name = name;
    }

    public static Catalog[] fromNames(String[] names) {
        Catalog[] catalogs = new Catalog[names.length];
        for (int i = 0; i < names.length; i++)
            catalogs[i] = new Catalog(names[i]);
        return catalogs;
    }
}
