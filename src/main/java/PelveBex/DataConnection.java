/*
 * The operations a data source offers: properties, opening and closing, transaction control,
 * metadata lookups that return arrays of description objects, and statement preparation and
 * execution. A DataStatement from prepare is what describe, evaluateStatement, executeQuery,
 * executeUpdate and cancel take.
 */
package PelveBex;

public interface DataConnection {
    void setProperties(ConnectionProperties properties);

    void open() throws Exception;

    void close() throws Exception;

    boolean isAutoCommit() throws Exception;

    void setReadOnly(boolean isReadOnly) throws Exception;

    void commit() throws Exception;

    void rollback() throws Exception;

    void beginTransaction() throws Exception;

    void setTransactionIsolation(int level) throws Exception;

    void clearWarnings() throws Exception;

    /**
     * The metadata lookups below return arrays of plain description objects.
     */
    Catalog[] getCatalogs() throws Exception;

    Schema[] getSchemas(String catalog) throws Exception;

    TableInfo[] getTables(String catalog, String schemaPattern, String tablePattern, String[] types) throws Exception;

    ColumnInfo[] getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws Exception;

    /**
     * scope is passed through as given by the caller.
     */
    RowIdentifierInfo[] getBestRowIdentifier(String catalog, String schemaPattern, String tableNamePattern, int scope) throws Exception;

    KeyInfo[] getPrimaryKeys(String catalog, String schemaPattern, String tableNamePattern) throws Exception;

    IndexInfo[] getIndexInfo(String catalogName, String schemaName, String tableName) throws Exception;

    ProcedureInfo[] getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws Exception;

    ProcedureParameter[] getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern) throws Exception;

    ProcedureInfo[] getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws Exception;

    ProcedureParameter[] getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern) throws Exception;

    /**
     * Turns a parsed command into a statement that the execution methods below accept.
     */
    DataStatement prepare(SqlCommand cmd) throws Exception;

    /**
     * Describes the result a prepared statement would produce.
     */
    ResultDescription describe(DataStatement stmt) throws Exception;

    /** A SELECT with no table, such as SELECT 1. */
    QueryResult evaluate(SqlCommand cmd) throws Exception;

    /**
     * Evaluates a prepared statement without reading rows through a RowReader.
     */
    QueryResult evaluateStatement(DataStatement stmt) throws Exception;

    /** EXEC or CALL of a procedure. */
    QueryResult evaluateCommand(SqlCommand cmd) throws Exception;

    /** A SELECT from a table; pageSize is the number of rows fetched per page, 0 for the default. */
    RowReader executeQuery(DataStatement stmt, ExecutionContext context, int pageSize) throws Exception;

    /**
     * Results are delivered through the listener rather than returned.
     */
    void executeUpdate(DataStatement stmt, UpdateListener listener) throws Exception;

    /** As executeUpdate; a context marked batch queues the statement for executeBatch. */
    void executeUpdateInContext(DataStatement stmt, UpdateListener listener, ExecutionContext context) throws Exception;

    /**
     * Cancels work started for the given statement.
     */
    void cancel(DataStatement stmt) throws Exception;

    /**
     * Supplies the hook that is told of errors and asked to recover.
     */
    ErrorRecovery getErrorRecovery() throws Exception;
}
