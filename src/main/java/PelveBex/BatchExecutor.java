package PelveBex;

public interface BatchExecutor {
    void executeUpdate(DataStatement stmt, UpdateListener listener) throws Exception;

    void executeUpdateInContext(DataStatement stmt, UpdateListener listener, ExecutionContext context) throws Exception;

    void executeBatch() throws Exception;

    /** One entry a queued statement: its update count, or java.sql.Statement.EXECUTE_FAILED. */
    int[] getBatchResults() throws Exception;

    int getUpdateCount(int index);

    Exception getBatchError(int index);

    int getBatchSize();
}
