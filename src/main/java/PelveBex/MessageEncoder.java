package PelveBex;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Text to bytes in a charset (UTF-8 when none), and a payload coding: encoding 1 is Base64, 0 none.
 * encode(1) decodes the input (skipping foreign characters unless strict); encode(2) encodes the payload.
 */
class MessageEncoder {
    private final Charset charset;
    private final Object lock;
    private int encoding;
    private boolean strict = true;
    private byte[] input, encoded, payload, result;

    MessageEncoder(Charset charset, Object lock) {
        this.charset = charset == null ? StandardCharsets.UTF_8 : charset;
        this.lock = lock;
    }

    byte[] encode(String value) {
        return value.getBytes(charset);
    }

    void setEncoding(int value) {
        encoding = value;
    }

    void setStrict(boolean value) {
        strict = value;
    }

    void setInput(byte[] value) {
        input = value;
    }

    void setPayload(byte[] value) {
        payload = value;
    }

    byte[] getEncoded() {
        return encoded;
    }

    byte[] getResult() {
        return result;
    }

    void encode(int direction) {
        synchronized (lock) {
            if (direction == 1)
                encoded = encoding != 1 ? input : (strict ? Base64.getDecoder() : Base64.getMimeDecoder()).decode(input);
            else
                result = encoding != 1 ? payload : Base64.getEncoder().encode(payload);
        }
    }
}
