package PelveBex;

/**
 * A parameter or result column of a procedure; columnType is a DatabaseMetaData.procedureColumn*
 * value and dataType a java.sql.Types value.
 */
public class ProcedureParameter {
    public final String procedure;
    public final String name;
    public final int columnType;
    public final int dataType;
    public final String typeName;

    public ProcedureParameter(String procedure, String name, int columnType, int dataType, String typeName) {
        this.procedure = procedure;
        this.name = name;
        this.columnType = columnType;
        this.dataType = dataType;
        this.typeName = typeName;
    }
}
