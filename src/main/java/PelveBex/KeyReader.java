package PelveBex;

public interface KeyReader {
    boolean next() throws Exception;

    /** The value at a 0-based column index as text. */
    String getString(int index) throws Exception;
}
