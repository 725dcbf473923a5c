/*
 * Each metadata query calls one DataConnection lookup and maps every returned item to a row with a
 * lambda. It hands the rows and the column definitions to the ClassFactory as a result set. The
 * column list is one comma-separated string whose suffixes pick the column types, and T supplies
 * the first three table columns. Queries not written here fall through the Lombok delegate to a
 * proxy that throws SQLFeatureNotSupportedException. The fixed answers at the end describe a store
 * without transactions or SQL functions.
 */
package core;

import java.sql.*;
import java.util.*;
import java.util.function.Function;
import java.util.regex.Matcher;
import PelveBex.*;
import lombok.experimental.Delegate;

/** Metadata from the DataConnection as result sets with the standard JDBC columns (c catalog, s schema, t table). */
public class DatabaseMetaDataBase implements DatabaseMetaData {
    @Delegate(types = DatabaseMetaData.class) private final DatabaseMetaData unsupported = DriverCore.unsupported(DatabaseMetaData.class);
    /**
     * Shared leading columns for table-scoped results. The trailing comma must stay, because the
     * rest of each list is appended directly.
     */
    private static final String T = "TABLE_CAT,TABLE_SCHEM,TABLE_NAME,";
    private final CoreConnection connection;
    private final DataConnection data;

    public DatabaseMetaDataBase(CoreConnection connection) { this.connection = connection; data = connection.data; }

    /** Column names end in '#' for INTEGER, '?' for BOOLEAN, else VARCHAR; an item whose row is null is left out. */
    private <T> ResultSet result(String columns, java.util.concurrent.Callable<T[]> items, Function<T, Object[]> row) throws SQLException {
        String[] names = columns.split(",");
        ColumnInfo[] cols = new ColumnInfo[names.length];
        for (int i = 0; i < names.length; i++) {
            // For example, "DATA_TYPE#" becomes an INTEGER column named DATA_TYPE, and
            // "NON_UNIQUE?" becomes a BOOLEAN named NON_UNIQUE.
            int type = names[i].endsWith("#") ? Types.INTEGER : names[i].endsWith("?") ? Types.BOOLEAN : Types.VARCHAR;
            cols[i] = new ColumnInfo(null, null, null, names[i].replaceAll("[#?]$", ""), type, JDBCType.valueOf(type).getName(), 255, true);
        }
        List<Object[]> rows = new ArrayList<>();
        // The lookup runs through DriverCore.call, so its failures surface as SQLException. A null
        // array gives an empty result.
        T[] list = DriverCore.call(items);
        for (int i = 0; list != null && i < list.length; i++)
            rows.add(row.apply(list[i]));
        // Null rows are removed after mapping, so a mapper can filter by returning null, as
        // getColumns and getIndexInfo do.
        rows.removeIf(Objects::isNull);
        return connection.factory.createResultSet(new ResultData(cols, rows, true), connection);
    }

    public ResultSet getCatalogs() throws SQLException { return result("TABLE_CAT", data::getCatalogs, x -> new Object[] { x.name }); }
    public ResultSet getSchemas() throws SQLException { return result("TABLE_SCHEM,TABLE_CATALOG", () -> data.getSchemas(null), x -> new Object[] { x.name, x.catalog }); }

    public ResultSet getTables(String c, String s, String t, String[] types) throws SQLException {
        return result(T + "TABLE_TYPE,REMARKS,TYPE_CAT,TYPE_SCHEM,TYPE_NAME,SELF_REFERENCING_COL_NAME,REF_GENERATION",
            () -> data.getTables(c, s, t, types), x -> new Object[] { x.catalog, x.schema, x.name, x.type, x.remarks });
    }

    public ResultSet getColumns(String c, String s, String t, String column) throws SQLException {
        // Counts columns per table to fill ORDINAL_POSITION. The count rises before the name
        // filter. With columns a, b and c of one table and the column pattern "c", c still gets
        // position 3.
        Map<String, Integer> position = new HashMap<>();
        return result(T + "COLUMN_NAME,DATA_TYPE#,TYPE_NAME,COLUMN_SIZE#,BUFFER_LENGTH#,DECIMAL_DIGITS#,NUM_PREC_RADIX#,NULLABLE#,REMARKS,COLUMN_DEF,"
            + "SQL_DATA_TYPE#,SQL_DATETIME_SUB#,CHAR_OCTET_LENGTH#,ORDINAL_POSITION#,IS_NULLABLE,SCOPE_CATALOG,SCOPE_SCHEMA,SCOPE_TABLE,SOURCE_DATA_TYPE#,IS_AUTOINCREMENT,IS_GENERATEDCOLUMN",
            () -> data.getColumns(c, s, t, column), x -> {
                    int n = position.merge(x.table, 1, Integer::sum);
                    // The column pattern goes through Utils.matches: case-insensitive, with '*'
                    // and '%' as wildcards. A null pattern keeps every column.
                    return column != null && !Utils.matches(column, x.name) ? null : new Object[] { x.catalog, x.schema, x.table, x.name, x.dataType, x.typeName,
                            x.columnSize, null, 0, 10, x.nullable ? 1 : 0, null, null, null, null, x.columnSize, n, x.nullable ? "YES" : "NO", null, null, null, null, "NO", "NO" };
            });
    }

    public ResultSet getPrimaryKeys(String c, String s, String t) throws SQLException {
        return result(T + "COLUMN_NAME,KEY_SEQ#,PK_NAME", () -> data.getPrimaryKeys(c, s, t),
            x -> new Object[] { x.catalog, x.schema, x.table, x.column, x.sequence, x.keyName });
    }

    public ResultSet getIndexInfo(String c, String s, String t, boolean unique, boolean approximate) throws SQLException {
        // With unique true, entries flagged nonUnique are dropped. TYPE is 3, the value of
        // DatabaseMetaData.tableIndexOther.
        return result(T + "NON_UNIQUE?,INDEX_QUALIFIER,INDEX_NAME,TYPE#,ORDINAL_POSITION#,COLUMN_NAME,ASC_OR_DESC,CARDINALITY#,PAGES#,FILTER_CONDITION",
            () -> data.getIndexInfo(c, s, t), x -> unique && x.nonUnique ? null : new Object[] { x.catalog, x.schema, x.table, x.nonUnique, null, x.indexName, 3, x.position, x.column });
    }

    public ResultSet getBestRowIdentifier(String c, String s, String t, int scope, boolean nullable) throws SQLException {
        // PSEUDO_COLUMN is the inherited bestRowNotPseudo constant. scope is passed to the lookup,
        // and each item's own scope fills the SCOPE column.
        return result("SCOPE#,COLUMN_NAME,DATA_TYPE#,TYPE_NAME,COLUMN_SIZE#,BUFFER_LENGTH#,DECIMAL_DIGITS#,PSEUDO_COLUMN#", () -> data.getBestRowIdentifier(c, s, t, scope),
            x -> new Object[] { x.scope, x.column.name, x.column.dataType, x.column.typeName, x.column.columnSize, null, null, bestRowNotPseudo });
    }

    public ResultSet getProcedures(String c, String s, String p) throws SQLException {
        // PROCEDURE_TYPE is procedureResultUnknown for every procedure, as getFunctions uses
        // functionResultUnknown.
        return result("PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,RESERVED1,RESERVED2,RESERVED3,REMARKS,PROCEDURE_TYPE#,SPECIFIC_NAME", () -> data.getProcedures(c, s, p),
            x -> new Object[] { x.catalog, x.schema, x.name, null, null, null, x.remarks, procedureResultUnknown, x.specificName });
    }

    public ResultSet getProcedureColumns(String c, String s, String p, String column) throws SQLException {
        return result("PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,COLUMN_NAME,COLUMN_TYPE#,DATA_TYPE#,TYPE_NAME,PRECISION#,LENGTH#,SCALE#,RADIX#,NULLABLE#,REMARKS,"
            + "COLUMN_DEF,SQL_DATA_TYPE#,SQL_DATETIME_SUB#,CHAR_OCTET_LENGTH#,ORDINAL_POSITION#,IS_NULLABLE,SPECIFIC_NAME",
            () -> data.getProcedureColumns(c, s, p), x -> new Object[] { null, null, x.procedure, x.name, x.columnType, x.dataType, x.typeName });
    }

    public ResultSet getFunctions(String c, String s, String f) throws SQLException {
        return result("FUNCTION_CAT,FUNCTION_SCHEM,FUNCTION_NAME,REMARKS,FUNCTION_TYPE#,SPECIFIC_NAME", () -> data.getFunctions(c, s, f),
            x -> new Object[] { x.catalog, x.schema, x.name, x.remarks, functionResultUnknown, x.specificName });
    }

    public String getDatabaseProductVersion() throws SQLException {
        // Runs INFO server and takes the first reply element as text. It then extracts the token
        // after "redis_version:"; without one, the version is an empty string.
        Matcher m = java.util.regex.Pattern.compile("redis_version:(\\S+)").matcher(DriverCore.call(() -> "" + ((RedisConnection) data).executeCommand("INFO server").get(0)));
        return m.find() ? m.group(1) : "";
    }

    public int getDefaultTransactionIsolation() { return Connection.TRANSACTION_NONE; }
    /**
     * Only TRANSACTION_NONE is reported as supported, which matches what CoreConnection returns.
     */
    public boolean supportsTransactionIsolationLevel(int level) { return level == Connection.TRANSACTION_NONE; }
    public String getIdentifierQuoteString() { return "\""; }
    public String getSQLKeywords() { return "EXEC"; }
    public String getNumericFunctions() { return ""; }
    public String getStringFunctions() { return ""; }
    public String getSystemFunctions() { return ""; }
    public String getTimeDateFunctions() { return ""; }
    public boolean storesUpperCaseIdentifiers() { return false; }
    public boolean storesLowerCaseIdentifiers() { return false; }
    public String getExtraNameCharacters() { return ""; }
    /**
     * Product names, driver names and versions come from ProductInfo keys, the same source
     * BuildInfo prints.
     */
    public String getDatabaseProductName() { return ProductInfo.get("Datasource"); }
    public String getDriverName() { return ProductInfo.get("Product"); }
    public String getDriverVersion() { return ProductInfo.get("Version"); }
    public int getDriverMajorVersion() { return ProductInfo.version(0); }
    public int getDriverMinorVersion() { return ProductInfo.version(1); }
}
