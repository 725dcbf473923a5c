/*
 * Holds an input stream for closeStream to close; with a null stream, closeStream does nothing.
 */
package PelveBex;

import java.io.IOException;
import java.io.InputStream;

public class EventStreamReader {
    protected InputStream stream;

    public EventStreamReader(InputStream stream, EventManager eventManager, int chunkSize, int encoding, boolean allocate) {
        this.stream = stream;
    }

    public void closeStream() throws IOException {
        if (stream != null)
            stream.close();
    }
}
