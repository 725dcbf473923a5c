package PelveBex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.jupiter.api.Test;

class ProtocolTest {
    static List<Object> run(RedisNode node, long deadline, String cmd) throws Exception {
        RedisRequest r = new RedisRequest(new RedisCommand(deadline, cmd, null), node);
        return r.readResponse(r.send());
    }

    static RedisNode open(int port, RedisSettings s) throws Exception {
        RedisNode node = new RedisNode("127.0.0.1", port, s, null, s);
        node.open();
        return node;
    }

    @Test
    void delegatingClientPipelines() throws Exception {
        try (RedisServers rs = new RedisServers()) {
            DelegatingRedisClient c = new DelegatingRedisClient("127.0.0.1:" + rs.start("--requirepass", "secret"));
            assertThrows(ProcessingException.class, () -> c.sendAuth("wrong"));
            c.sendAuth("secret");
            c.sendSelect("2");
            c.setTimeout(5000);
            for (String cmd : new String[] { "SET k \"a b\"", "RPUSH l x y", "LRANGE l 0 -1", "GET k", "INCR l" })
                assertNull(c.sendCommand(cmd));
            assertEquals(5, c.getPendingCount());
            assertEquals("OK", c.nextReply().text);
            assertEquals(2L, c.readReplies(1)[0].toObject());
            assertEquals(List.of("x", "y"), c.nextMultiReply().toObject());
            assertEquals("a b", c.nextPendingReply().text);
            RedisError err = (RedisError) c.nextPendingReply();
            assertSame(err, c.getLastReply());
            assertNull(c.nextPendingReply());
            assertEquals(2, c.getDbIndex());
            String msg = DelegatingRedisClient.formatError(err, new HelloCommand(new String[] { "3", "AUTH", "u", "secret" }));
            assertTrue(msg.startsWith("WRONGTYPE") && msg.endsWith("(command: HELLO 3 AUTH ******)"), msg);
            assertEquals("127.0.0.1", c.getHost());
            assertEquals("secret", c.getPassword());
            c.disconnect();
            assertFalse(c.isConnected());
        }
    }

    @Test
    void requestReadsListsAndTimesOut() throws Exception {
        try (RedisServers rs = new RedisServers()) {
            RedisNode node = open(rs.start(), new RedisSettings());
            run(node, -1, "RPUSH l a");
            assertEquals(List.of("0", List.of("l")), run(node, -1, "SCAN 0"));
            assertEquals(java.util.Arrays.asList((Object) null), run(node, -1, "GET nokey"));
            ProcessingException ex = assertThrows(ProcessingException.class, () -> run(node, -1, "INCR l"));
            assertTrue(ex.getMessage().startsWith("WRONGTYPE"));
            ex = assertThrows(ProcessingException.class, () -> run(node, System.currentTimeMillis() + 300, "BLPOP none 5"));
            assertTrue(ex.getMessage().contains("Timed out"), ex.getMessage());
        }
    }

    @Test
    void resp3WithHello() throws Exception {
        try (RedisServers rs = new RedisServers()) {
            RedisSettings s = new RedisSettings();
            s.useResp3 = true;
            s.user = "alice";
            s.password = "pw";
            RedisNode node = open(rs.start("--user", "alice", "on", ">pw", "~*", "&*", "+@all"), s);
            run(node, -1, "ZADD z 1.5 a");
            run(node, -1, "HSET h f v");
            assertEquals(List.of(1.5), run(node, -1, "ZSCORE z a"));
            assertEquals(List.of(true), run(node, -1, "EVAL \"redis.setresp(3); return true\" 0"));
            assertEquals(List.of("f", "v"), run(node, -1, "HGETALL h"));
            assertEquals(List.of("a"), run(node, -1, "ZRANGE z 0 -1"));
            String info = (String) run(node, -1, "CLIENT INFO").get(0);
            assertTrue(info.startsWith("id=") && info.contains("user=alice") && info.contains("resp=3"), info);
        }
    }

    @Test
    void tlsWithCertificatesSelectAndAuth() throws Exception {
        File dir = Files.createTempDirectory("tls").toFile();
        String cert = dir + "/cert.pem", key = dir + "/key.pem", p12 = dir + "/c.p12";
        exec("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", key, "-out", cert, "-days", "1", "-subj", "/CN=localhost");
        exec("openssl", "pkcs12", "-export", "-in", cert, "-inkey", key, "-out", p12, "-passout", "pass:pw");
        try (RedisServers rs = new RedisServers()) {
            int tls = RedisServers.freePort();
            rs.start("--tls-port", "" + tls, "--tls-cert-file", cert, "--tls-key-file", key, "--tls-ca-cert-file", cert, "--requirepass", "pw");
            RedisSettings s = new RedisSettings();
            s.useSSL = true;
            s.sslServerCert = cert;
            s.sslClientCert = p12;
            s.sslClientCertType = "PFXFILE";
            s.sslClientCertPassword = "pw";
            s.sslEnabledProtocols = "TLSv1.3";
            s.password = "pw";
            s.logicalDatabase = 3;
            s.timeout = 5;
            String info = (String) run(open(tls, s), -1, "CLIENT INFO").get(0);
            assertTrue(info.contains("db=3"), info);
            s.sslServerCert = "*";
            s.sslClientCert = null;
            assertThrows(ProcessingException.class, () -> run(open(tls, s), -1, "PING"));
        }
    }

    static void exec(String... cmd) throws Exception {
        assertEquals(0, new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File("/dev/null")).start().waitFor());
    }
}
