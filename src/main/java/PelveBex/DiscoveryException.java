package PelveBex;

/**
 * Sentinel discovery found no usable master.
 */
class DiscoveryException extends Exception {
    DiscoveryException(String message) {
        super(message);
    }
}
