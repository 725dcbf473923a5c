package PelveBex;

class HostPort {
    final String host;
    final int port;

    HostPort(String host, int port) {
        this.host = host;
        this.port = port;
    }
}
