/*
 * Immutable description of one column of one index: its table, uniqueness, index name and the
 * column's position in the index.
 */
package PelveBex;

public class IndexInfo {
    public final String catalog;
    public final String schema;
    public final String table;
    public final boolean nonUnique;
    public final String indexName;
    /**
     * MetadataHelper.getIndexes numbers positions 1, 2, ... in column order.
     */
    public final int position;
    public final String column;

    public IndexInfo(String catalog, String schema, String table, boolean nonUnique, String indexName, int position, String column) {
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
        this.nonUnique = nonUnique;
        this.indexName = indexName;
        this.position = position;
        this.column = column;
    }
}
