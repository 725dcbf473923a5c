package PelveBex;

/**
 * Runs the statements queued by executeUpdateInContext and keeps each one's count or error.
 */
public interface BatchExecutor {
    void executeUpdate(DataStatement stmt, UpdateListener listener) throws Exception;

    void executeUpdateInContext(DataStatement stmt, UpdateListener listener, ExecutionContext context) throws Exception;

    void executeBatch() throws Exception;

    /** One entry a queued statement: its update count, or java.sql.Statement.EXECUTE_FAILED. */
    int[] getBatchResults() throws Exception;

    int getUpdateCount(int index);

    /** The error of the statement at index, null when it succeeded. */
    Exception getBatchError(int index);

    int getBatchSize();
}
