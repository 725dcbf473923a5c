/*
 * A growable byte buffer that works directly on the inherited buf and count, adding text appends,
 * a pattern search and in-place removal.
 */
package PelveBex;

import java.io.ByteArrayOutputStream;

class ByteArrayBuffer extends ByteArrayOutputStream {
    void append(byte[] value) {
        writeBytes(value);
    }

    void appendText(String value) {
        writeBytes(Utils.toBytes(value));
    }

    // The backing array; only the first size() bytes are valid.
    byte[] getBytes() {
        return buf;
    }

    void clear() {
        reset();
    }

    /**
     * Returns the first offset of value within the valid bytes, or -1; an empty value matches at
     * 0.
     */
    int indexOf(byte[] value) {
        outer:
        for (int i = 0; i + value.length <= count; i++) {
            for (int j = 0; j < value.length; j++)
                if (buf[i + j] != value[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    void remove(int index, int length) {
        // Example: count 10, remove(2, 3) moves bytes 5..9 to 2..6 and leaves count 7; index +
        // length must not exceed count.
        System.arraycopy(buf, index + length, buf, index, count - index - length);
        count -= length;
    }
}
