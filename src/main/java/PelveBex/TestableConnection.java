/*
 * Contract for a connection that can check itself and fails by throwing an exception.
 */
package PelveBex;

public interface TestableConnection {
    void testConnection() throws Exception;
}
