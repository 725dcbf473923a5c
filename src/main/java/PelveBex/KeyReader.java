package PelveBex;

/**
 * Reads rows one at a time.
 */
public interface KeyReader {
    /** Moves to the next row; false when there is none. */
    boolean next() throws Exception;

    /** The value at a 0-based column index as text. */
    String getString(int index) throws Exception;
}
