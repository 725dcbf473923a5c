package PelveBex;

class HostPort {
    final String host;
    final int port;

    HostPort(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** "host:port"; the port is 6379 when missing or not a number. */
    static HostPort parse(String address) {
        int i = address.lastIndexOf(':');
        return i < 0 ? new HostPort(address, 6379) : new HostPort(address.substring(0, i), Utils.parseInt(address.substring(i + 1), 6379));
    }
}
