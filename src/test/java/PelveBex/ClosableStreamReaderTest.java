/*
 * Checks that closeQuietly closes the underlying stream and does not pass on the IOException that
 * its close throws.
 */
package PelveBex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import org.junit.jupiter.api.Test;

class ClosableStreamReaderTest {
    @Test
    void closeQuietlyClosesTheStreamAndSwallowsItsError() {
        boolean[] closed = new boolean[1];
        ByteArrayInputStream in = new ByteArrayInputStream(new byte[0]) {
            @Override
            public void close() throws IOException {
                closed[0] = true;
                // Throwing here tests that the error is swallowed: if it escaped, the test would
                // fail.
                throw new IOException("close failed");
            }
        };
        new ClosableStreamReader(in, new EventManager(), 16, 0, true).closeQuietly();
        assertTrue(closed[0]);
    }
}
