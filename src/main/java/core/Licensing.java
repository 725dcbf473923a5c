package core;

/** STAND-IN for the maker's licence machinery: no runtime key is found, every key is refused; hostname and node id are real. */
public final class Licensing {
    public static String findRuntimeKey(int product, Class<?> driver, int[] status) { return null; }
    public static int validateRuntimeKey(int product, Object info, String key) { return -1; }
    public static String getHostname() throws Exception { return java.net.InetAddress.getLocalHost().getHostName(); }

    public static String getNodeId(String hostname) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(hostname.toUpperCase().getBytes());
        return String.format("%08X", crc.getValue());
    }
}
