package PelveBex;

/** How one statement runs: its row limit (0 for none), and whether it is queued for a batch. */
public class ExecutionContext {
    public int maxRows;
    public boolean batch;
}
