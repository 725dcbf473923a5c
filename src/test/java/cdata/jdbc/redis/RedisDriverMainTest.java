/*
 * Runs RedisDriverMain.main inside the test JVM with System.out and System.in swapped for
 * in-memory buffers. It covers the information flags, an interactive console session, the usage
 * text and a console parse error. The saved streams are restored in finally, so a main that throws
 * does not leave later tests writing into the buffer.
 */
package cdata.jdbc.redis;

import static org.junit.jupiter.api.Assertions.*;

import PelveBex.RedisServers;
import java.io.*;
import org.junit.jupiter.api.Test;

class RedisDriverMainTest {
    static String run(String input, String... args) {
        PrintStream out = System.out;
        InputStream in = System.in;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush makes sure everything main prints is in buf before it is read.
        System.setOut(new PrintStream(buf, true));
        System.setIn(new ByteArrayInputStream(input.getBytes()));
        try {
            RedisDriverMain.main(args);
        } finally {
            System.setOut(out);
            System.setIn(in);
        }
        return buf.toString();
    }

    @Test
    void infoOptions() {
        // \R accepts any line ending, while the SKU output is expected to contain literal CRLF
        // between its lines.
        assertTrue(run("", "-nodeid").matches("Hostname: .+\tNodeId: \\S+\\R"));
        assertTrue(run("", "-SKU").matches("9770\r\nSKU: .+\r\nHelp URL: .+\\R"));
        assertTrue(run("", "-version").contains("(Build: 26.0.9770.0)"));
        String s = run("", "-buildinfo");
        assertTrue(s.startsWith("Product: ") && s.contains("Java: " + System.getProperty("java.version")), s);
    }

    @Test
    void console() throws Exception {
        try (RedisServers servers = new RedisServers()) {
            // Statements are read one per line; the misspelled SELEC must print an error and the
            // console carries on with the next line.
            String s = run("INSERT INTO Keys (RedisKey, ValueType, Value) VALUES ('k1', 'string', 'v1');\nSELEC x\n"
                    + "SELECT RedisKey, Value FROM Keys WHERE RedisKey = 'k1'\n", "-console", "Server=127.0.0.1;Port=" + servers.start());
            assertTrue(s.matches("(?s)1 row\\(s\\) affected\\RError: .+\\RRedisKey\tValue\\Rk1\tv1\\R\\(1 row\\(s\\)\\)\\R"), s);
        }
    }

    @Test
    void usageAndParseError() throws Exception {
        String s = run("", "-what");
        assertTrue(s.contains("Unknown option: -what") && s.contains("-console <connection>"), s);
        // a parse error exits the JVM, so it runs in a child process
        Process p = new ProcessBuilder(ProcessHandle.current().info().command().get(), "-cp", System.getProperty("java.class.path"),
                RedisDriverMain.class.getName(), "-console").start();
        assertTrue(new String(p.getInputStream().readAllBytes()).startsWith("Error: -console needs"));
        // The child must print the error first and exit with status 255.
        assertEquals(255, p.waitFor());
    }
}
