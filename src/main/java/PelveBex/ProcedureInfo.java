/*
 * Immutable description of one procedure or function: catalog, schema, name, remarks and specific
 * name.
 */
package PelveBex;

public class ProcedureInfo {
    public final String catalog;
    public final String schema;
    public final String name;
    public final String remarks;
    public final String specificName;

    public ProcedureInfo(String catalog, String schema, String name, String remarks, String specificName, ProcedureParameter[] parameters) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.remarks = remarks;
        this.specificName = specificName;
    }
}
