package core;

import java.util.zip.CRC32;

/**
 * STAND-IN for the maker's licence machinery: findRuntimeKey finds no key and validateRuntimeKey
 * refuses every key (0 would mean valid). getHostname and getNodeId are real.
 */
public final class Licensing {
    public static String findRuntimeKey(int product, Class<?> driver, int[] status) { return null; }
    public static int validateRuntimeKey(int product, Object info, String key) { return -1; }
    public static String getHostname() throws Exception { return java.net.InetAddress.getLocalHost().getHostName(); }

    /** Eight hex digits: the CRC-32 of the upper-case hostname. */
    public static String getNodeId(String hostname) {
        CRC32 crc = new CRC32();
        crc.update(hostname.toUpperCase().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return String.format("%08X", crc.getValue());
    }
}
