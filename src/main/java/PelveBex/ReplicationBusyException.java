/*
 * Checked exception whose string form prefixes its message with "Replication busy: ".
 */
package PelveBex;

public class ReplicationBusyException extends Exception {

    public ReplicationBusyException(String message) {
        super(message);
    }

    @Override
    public String toString() {
        return "Replication busy: " + getMessage();
    }
}
