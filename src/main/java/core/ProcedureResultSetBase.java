/*
 * A result set for procedure results, built exactly as ResultSetBase builds one.
 */
package core;

public class ProcedureResultSetBase extends ResultSetBase {
    public ProcedureResultSetBase(ResultData data, CoreConnection connection) throws java.sql.SQLException { super(data, connection); }
}
