/*
 * Pairs a bound parameter value with its java.sql.Types code.
 */
package core;

public class QueryParameter {
    public final Object value;
    public final int sqlType;
    public QueryParameter(Object value, int sqlType) { this.value = value; this.sqlType = sqlType; }
}
