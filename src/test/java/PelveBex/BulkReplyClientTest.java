/*
 * Tests BulkReplyClient against a Redis server started once for the whole class. It covers reading
 * reply lines and timeouts, uploading commands from a stream or a gzip file, and capturing replies
 * to a stream or file. It also covers error codes and error modes, HMAC-MD5 signing and header
 * endings. Each test opens its own client on the shared port, and each failure is checked by the
 * code of the TransferException thrown.
 */
package PelveBex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;
import java.util.zip.GZIPOutputStream;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class BulkReplyClientTest {
    static RedisServers servers = new RedisServers();
    static int port;
    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws Exception {
        port = servers.start();
    }

    @AfterAll
    static void stop() {
        servers.close();
    }

    static BulkReplyClient client() {
        BulkReplyClient c = new BulkReplyClient(null, null) {};
        c.connect("127.0.0.1", port);
        return c;
    }

    static int code(org.junit.jupiter.api.function.Executable e) {
        return assertThrows(TransferException.class, e).getCode();
    }

    @Test
    void repliesOneLineAtATime() {
        BulkReplyClient c = client();
        c.writeCommand("PING", "\r\n");
        assertEquals("+PONG", c.replyLine);
        // Two commands in one write give two replies: writeCommand leaves the first line, and
        // waitForReply reads the second.
        c.writeCommand("INCR n\r\nINCR n", "\r\n");
        assertEquals(":1", c.replyLine);
        c.waitForReply();
        assertEquals(":2", c.replyLine);
        c.setTimeout(1);
        // With a timeout of 1 and nothing pending, waiting fails with code 301.
        assertEquals(301, code(c::waitForReply));
        BulkReplyClient q = client();
        q.writeCommand("QUIT", "\r\n");
        // After QUIT the server closes the connection, and the next wait fails with code 32000.
        assertEquals(32000, code(q::waitForReply));
    }

    @Test
    void uploadsLinesAndBytes() throws Exception {
        BulkReplyClient c = client();
        c.setInputStream(new ByteArrayInputStream("SET up 1\nINCR up".getBytes()));
        // Both lines are sent, and the reply line left is the :2 from INCR.
        c.readFrom(null, 2, 0, true, null);
        assertEquals(":2", c.replyLine);
        File gz = dir.resolve("in.gz").toFile();
        try (OutputStream o = new GZIPOutputStream(new FileOutputStream(gz))) {
            o.write("SET gz hello\r\nGET gz\r\n".getBytes());
        }
        c.setInputFilePath(gz.getPath());
        c.readFrom(gz.getPath(), 2, 1, false, null);
        c.waitForReply();
        c.waitForReply();
        // The three waits pass the +OK from SET and the $5 bulk header from GET to reach the
        // payload line hello.
        c.waitForReply();
        assertEquals("hello", c.replyLine);
        c.setInputFilePath(dir + "/none");
        assertEquals(303, code(c::availableBytes));
        // A missing input file gives code 303 from both availableBytes and readFrom.
        assertEquals(303, code(() -> c.readFrom(dir + "/none", 2, 0, false, null)));
    }

    @Test
    void capturesToStreamOrFile() throws Exception {
        BulkReplyClient c = client();
        c.writeCommand("PING", "\r\n");
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        c.setOutputStream(s);
        c.writeWithSuffix(Utils.toBytes(c.replyLine), c.lineBreak);
        assertEquals("+PONG\r\n", s.toString());
        c.setOutputFilePath(dir + "/out");
        c.openOutputFile(0);
        // Offset 1 and length 2 of abc write bc, with an empty suffix.
        c.writeChunk(Utils.toBytes("abc"), 1, 2, new byte[0]);
        c.closeOutputs();
        assertEquals("bc", Files.readString(dir.resolve("out")));
        c.setOutputFilePath(dir + "/no/out");
        // A path in a missing directory gives code 304.
        assertEquals(304, code(() -> c.openOutputFile(0)));
        c.onErrorMode = 2;
        // Error mode 2 swallows the failure and leaves lastError null; mode 1 also swallows it but
        // records it.
        c.openOutputFile(0);
        assertNull(c.lastError);
        c.onErrorMode = 1;
        c.openOutputFile(0);
        assertEquals(304, c.lastError.getCode());
        c.closeSafely();
        assertFalse(c.isConnected());
    }

    @Test
    void signsAndEndsHeaders() {
        byte[] challenge = Utils.toBytes("PDE4OTYuNjk3MTcwOTUyQHBvc3RvZmZpY2UucmVzdG9uLm1jaS5uZXQ+\r\n");
        // Checks the signature against a fixed expected encoding for this challenge, user and key.
        assertEquals("dGltIGI5MTNhNjAyYzdlZGE3YTQ5NWI0ZTZlNzMzNGQzODkw",
                new String(client().signHmacMd5(challenge, "tim", "tanstaaftanstaaf")));
        // ensureHeaderEnd ends text with exactly one CRLF: a bare header gets CRLF, a trailing CR
        // is completed, and text after the first CRLF is dropped.
        assertEquals("A: 1\r\n", BulkReplyClient.ensureHeaderEnd("A: 1"));
        assertEquals("A: 1\r\n", BulkReplyClient.ensureHeaderEnd("A: 1\r"));
        assertEquals("A\r\n", BulkReplyClient.ensureHeaderEnd("A\r\n\r\nB"));
    }
}
