package PelveBex;

/**
 * How one statement runs: its row limit (0 for none), whether it is queued for a batch, and
 * whether it was cancelled.
 */
public class ExecutionContext {
    public int maxRows;
    public boolean batch;
    public volatile boolean cancelled;
}
