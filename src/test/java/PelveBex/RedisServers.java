/*
 * Launches throwaway redis-server processes on loopback ports, each with its own temporary
 * directory, empty config file and log, and with persistence turned off; close destroys every
 * process started. Each start blocks until its port accepts connections. cluster builds on start
 * to form three masters, joins them through redis-cli and waits until each reports the cluster as
 * ok.
 */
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

    /**
     * Binding to port 0 lets the OS pick a free port; the socket closes before returning, so
     * another process could take the port before redis-server binds it.
     */
    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public int start(String... args) throws Exception {
        return start(freePort(), args);
    }

    /** Starts redis-server on the given port, e.g. again after a SHUTDOWN. */
    public int start(int port, String... args) throws Exception {
        File dir = Files.createTempDirectory("redis").toFile();
        File conf = new File(dir, "redis.conf");
        conf.createNewFile(); // read first, so that --sentinel servers can rewrite it
        List<String> cmd = new ArrayList<String>(List.of("redis-server", conf.getPath(), "--port", String.valueOf(port), "--bind", "127.0.0.1",
                "--save", "", "--appendonly", "no", "--dir", dir.getPath()));
        cmd.addAll(List.of(args));
        // Output goes to a log file in the server's directory, so the child never blocks on a full
        // pipe.
        processes.add(new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir, "log")).start());
        // waitFor throws after 100 refused attempts 50 ms apart, about five seconds.
        waitFor(port);
        return port;
    }

    /** Three cluster masters; returns their ports. */
    public int[] cluster() throws Exception {
        int[] ports = new int[3];
        List<String> create = new ArrayList<String>(List.of("--cluster", "create", "--cluster-yes"));
        for (int i = 0; i < 3; i++) {
            // Each node also gets its own cluster bus port from freePort.
            ports[i] = start("--cluster-enabled", "yes", "--cluster-config-file", "nodes.conf", "--cluster-port", String.valueOf(freePort()));
            create.add("127.0.0.1:" + ports[i]);
        }
        cli(ports[0], create.toArray(new String[0]));
        // until gives up silently after 100 tries 100 ms apart, so a cluster that never reaches ok
        // shows up later as failing commands.
        for (int port : ports)
            until("cluster_state:ok", port, "CLUSTER", "INFO");
        return ports;
    }

    public static String cli(int port, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(List.of("redis-cli", "-p", String.valueOf(port)));
        cmd.addAll(List.of(args));
        // Reads merged stdout and stderr to end of stream, which ends when redis-cli exits; the
        // exit code is ignored.
        return new String(new ProcessBuilder(cmd).redirectErrorStream(true).start().getInputStream().readAllBytes());
    }

    public static void until(String text, int port, String... args) throws Exception {
        for (int i = 0; i < 100 && !cli(port, args).contains(text); i++)
            Thread.sleep(100);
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
        // destroy requests termination without waiting, and the list is kept.
        for (Process p : processes)
            p.destroy();
    }
}
