/*
 * Callback that receives a count each time an update is reported to it.
 */
package PelveBex;

public interface UpdateListener {
    void onUpdate(int count);
}
