/*
 * Answers parameter count, type, type name and mode from a ProcedureParameter array. The array
 * comes from callable-statement info or is built from bound values. All other ParameterMetaData
 * methods go through @Delegate to the object from DriverCore.unsupported.
 */
package core;

import java.sql.*;
import java.util.List;
import PelveBex.ProcedureParameter;
import lombok.experimental.Delegate;

public class PreparedParameterMetaDataBase implements ParameterMetaData {
    @Delegate(types = ParameterMetaData.class) private final ParameterMetaData unsupported = DriverCore.unsupported(ParameterMetaData.class);
    private final ProcedureParameter[] parameters;

    public PreparedParameterMetaDataBase(CallableParameterInfo info) { parameters = info.parameters; }

    public PreparedParameterMetaDataBase(List<QueryParameter> values, PreparedParameterInfo info) {
        parameters = new ProcedureParameter[info.count];
        for (int i = 0; i < info.count; i++) {
            // Unbound or null slots default to VARCHAR. Example: a count of 3 with only the first
            // bound as INTEGER gives INTEGER, VARCHAR, VARCHAR.
            int type = i < values.size() && values.get(i) != null ? values.get(i).sqlType : Types.VARCHAR;
            // Every slot is recorded as an IN parameter.
            parameters[i] = new ProcedureParameter(null, null, DatabaseMetaData.procedureColumnIn, type, JDBCType.valueOf(type).getName());
        }
    }

    public int getParameterCount() { return parameters.length; }
    /**
     * JDBC indexes start at 1, hence i - 1; index 0 or one past the count throws
     * ArrayIndexOutOfBoundsException.
     */
    public int getParameterType(int i) { return parameters[i - 1].dataType; }
    public String getParameterTypeName(int i) { return parameters[i - 1].typeName; }
    public int getParameterMode(int i) { return parameters[i - 1].columnType; }
}
