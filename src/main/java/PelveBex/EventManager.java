/*
 * Collects EventStreamReader instances in a list guarded by the manager's lock.
 */
package PelveBex;

import java.util.ArrayList;
import java.util.List;

public class EventManager {
    private final List<EventStreamReader> readers = new ArrayList<EventStreamReader>();

    public synchronized void register(EventStreamReader reader) {
        readers.add(reader);
    }
}
