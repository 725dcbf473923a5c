package PelveBex;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Compression mode 1: gzip data, inflated as it is read.
 */
class DecompressingInputStream extends GZIPInputStream {
    DecompressingInputStream(InputStream in) throws IOException {
        super(in);
    }
}
