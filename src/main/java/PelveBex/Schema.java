/*
 * Holds a schema's catalog and name, both fixed when the object is constructed.
 */
package PelveBex;

public class Schema {
    public final String catalog;
    public final String name;

    public Schema(String catalog, String name, String remarks) {
        this.catalog = catalog;
        this.name = name;
    }
}
