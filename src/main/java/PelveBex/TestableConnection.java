package PelveBex;

/**
 * A connection that can check that its data source answers.
 */
public interface TestableConnection {
    void testConnection() throws Exception;
}
