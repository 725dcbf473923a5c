package PelveBex;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts redis-server processes on free loopback ports for the tests and stops them all on close.
 */
public class RedisServers implements AutoCloseable {
    private final List<Process> processes = new ArrayList<Process>();

    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts redis-server on a free port with the given extra arguments; returns the port. */
    public int start(String... args) throws Exception {
        int port = freePort();
        File dir = Files.createTempDirectory("redis").toFile();
        List<String> cmd = new ArrayList<String>(List.of("redis-server", "--port", String.valueOf(port), "--bind", "127.0.0.1",
                "--save", "", "--appendonly", "no", "--dir", dir.getPath()));
        cmd.addAll(List.of(args));
        processes.add(new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir, "log")).start());
        waitFor(port);
        return port;
    }

    static void waitFor(int port) throws Exception {
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception ex) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("redis-server did not start on " + port);
    }

    @Override
    public void close() {
        for (Process p : processes)
            p.destroy();
    }
}
