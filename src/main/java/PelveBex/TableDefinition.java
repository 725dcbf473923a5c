/*
 * Pairs a table name with a key pattern, both fixed when the object is constructed.
 */
package PelveBex;

class TableDefinition {
    final String name;
    final String keyPattern;

    TableDefinition(String name, String keyPattern) {
        this.name = name;
        this.keyPattern = keyPattern;
    }
}
