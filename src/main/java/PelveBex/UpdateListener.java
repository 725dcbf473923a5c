package PelveBex;

/**
 * Told how many rows an update affected.
 */
public interface UpdateListener {
    void onUpdate(int count);
}
