/*
 * An immutable host and port pair, parsed from "host[:port]" text.
 */
package PelveBex;

class HostPort {
    final String host;
    final int port;

    HostPort(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** "host[:port]" */
    static HostPort parse(String a) {
        // Example: "cache:6380" gives host "cache" and port 6380; for "cache" the port text is
        // empty and parseInt gets 6379 as its fallback.
        return new HostPort(a.replaceFirst(":[^:]*$", ""), Utils.parseInt(a.replaceFirst(".*:|.*", ""), 6379));
    }
}
