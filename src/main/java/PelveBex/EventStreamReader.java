package PelveBex;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream in chunks of chunkSize bytes for an event manager.
 */
public class EventStreamReader {
    protected InputStream stream;
    protected EventManager eventManager;
    protected int chunkSize;

    public EventStreamReader(InputStream stream, EventManager eventManager, int chunkSize, int encoding, boolean allocate) {
        this.stream = stream;
        this.eventManager = eventManager;
        this.chunkSize = chunkSize;
    }

    public void closeStream() throws IOException {
        if (stream != null)
            stream.close();
    }
}
