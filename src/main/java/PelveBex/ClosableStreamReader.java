/*
 * Event-driven stream reader that registers itself with the given event manager on construction
 * and offers a close that swallows IOException.
 */
package PelveBex;

import java.io.IOException;
import java.io.InputStream;

public class ClosableStreamReader extends EventStreamReader {

    public ClosableStreamReader(InputStream stream, EventManager eventManager, int chunkSize, int encoding, boolean allocate) {
        super(stream, eventManager, chunkSize, encoding, allocate);
        eventManager.register(this);
    }

    public void closeQuietly() {
        try {
            closeStream();
        } catch (IOException ex) {
        }
    }
}
