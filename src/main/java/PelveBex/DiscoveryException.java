/*
 * A checked exception that carries only a message.
 */
package PelveBex;

class DiscoveryException extends Exception {
    DiscoveryException(String message) {
        super(message);
    }
}
