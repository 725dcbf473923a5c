/*
 * Runs the Redis protocol classes against real servers started for each test. It covers pipelined
 * replies on DelegatingRedisClient, request deadlines, RESP3 with user auth, TLS with client
 * certificates and database selection, and cluster MOVED/ASK redirects. run wraps a command in a
 * RedisRequest with an optional deadline and reads the response as a list. open builds a RedisNode
 * on localhost from one settings object and opens it, so the settings must be filled in first. The
 * TLS test runs openssl as an external process, so openssl must be on the PATH.
 */
package PelveBex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import java.util.List;
import org.junit.jupiter.api.Test;

class ProtocolTest {
    static final Class<ProcessingException> PE = ProcessingException.class;

    static List<Object> run(RedisNode n, long deadline, String cmd) throws Exception {
        RedisRequest r = new RedisRequest(new RedisCommand(deadline, cmd, null), n);
        return r.readResponse(r.send());
    }

    static List<Object> run(RedisNode n, String cmd) throws Exception {
        // Passes -1 for requests that have no deadline.
        return run(n, -1, cmd);
    }

    static RedisNode open(int port, RedisSettings s) throws Exception {
        RedisNode n = new RedisNode("127.0.0.1", port, s, null, s);
        n.open();
        return n;
    }

    @Test
    void delegatingClient() throws Exception {
        try (RedisServers rs = new RedisServers()) {
            DelegatingRedisClient c = new DelegatingRedisClient("127.0.0.1:" + rs.start("--requirepass", "secret"));
            c.sendAuth("secret");
            c.sendSelect("2");
            c.setTimeout(5000);
            for (String x : new String[] { "SET k \"a b\"", "RPUSH l x y", "LRANGE l 0 -1", "GET k", "INCR l" })
                assertNull(c.sendCommand(x));
            assertEquals(5, c.getPendingCount());
            assertEquals("OK", c.nextReply().text);
            // The RPUSH reply is the list's new length, 2.
            assertEquals(2L, c.readReplies(1)[0].toObject());
            assertEquals(List.of("x", "y"), c.nextMultiReply().toObject());
            // The quoted argument is sent as one value, so GET returns a b with its space.
            assertEquals("a b", c.nextPendingReply().text);
            assertSame(c.nextPendingReply(), c.getLastReply());
            // The fifth pending reply, the error from INCR on a list, is also kept by
            // getLastReply; after it nothing is pending.
            assertNull(c.nextPendingReply());
            assertEquals(2, c.getDbIndex());
            String msg = DelegatingRedisClient.formatError((RedisError) c.getLastReply(), new HelloCommand(new String[] { "3", "AUTH", "u", "secret" }));
            // In the quoted command, the password after AUTH is masked with asterisks.
            assertTrue(msg.matches("WRONGTYPE.*\\(command: HELLO 3 AUTH \\*+\\)"), msg);
            assertEquals("127.0.0.1secret", c.getHost() + c.getPassword());
            c.disconnect();
            assertFalse(c.isConnected());
        }
    }

    @Test
    void requestDeadline() throws Exception {
        try (RedisServers rs = new RedisServers()) {
            RedisNode n = open(rs.start(), new RedisSettings());
            run(n, "RPUSH l a");
            // SCAN returns the next cursor, 0 when the scan is complete, followed by the keys
            // found.
            assertEquals(List.of("0", List.of("l")), run(n, "SCAN 0"));
            assertTrue(assertThrows(PE, () -> run(n, "INCR l")).getMessage().startsWith("WRONGTYPE"));
            // The client deadline, 300 ms ahead, expires long before the 5-second BLPOP wait, so
            // the request fails with a timeout message.
            String m = assertThrows(PE, () -> run(n, System.currentTimeMillis() + 300, "BLPOP none 5")).getMessage();
            assertTrue(m.contains("Timed out"), m);
        }
    }

    @Test
    void resp3Hello() throws Exception {
        try (RedisServers rs = new RedisServers()) {
            var s = new RedisSettings();
            s.useResp3 = true;
            s.user = "alice";
            s.password = "pw";
            // The ACL rule creates user alice with password pw and access to all keys, channels
            // and commands.
            int p = rs.start("--user", "alice", "on", ">pw", "~*", "&*", "+@all");
            RedisNode n = open(p, s);
            run(n, "ZADD z 1.5 a");
            run(n, "HSET h f v");
            // Under RESP3 the score comes back as a double, and a Lua true comes back as a
            // boolean.
            assertEquals(List.of(1.5), run(n, "ZSCORE z a"));
            assertEquals(List.of(true), run(n, "EVAL \"redis.setresp(3); return true\" 0"));
            // The HGETALL map reply arrives flattened in field, value order.
            assertEquals(List.of("f", "v"), run(n, "HGETALL h"));
            String info = (String) run(n, "CLIENT INFO").get(0);
            assertTrue(info.matches("id=.* user=alice .*resp=3.*\\s*"), info);
            s.password = "x";
            // Authentication happens during open, so a wrong password fails there with WRONGPASS.
            assertTrue(assertThrows(PE, () -> open(p, s)).getMessage().startsWith("WRONGPASS"));
        }
    }

    @Test
    void tlsAuthSelect() throws Exception {
        String d = Files.createTempDirectory("tls") + "/", cert = d + "c.pem", key = d + "k.pem";
        // One self-signed certificate serves as server certificate, CA and client certificate; its
        // PKCS12 copy is protected by pw.
        exec("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", key, "-out", cert, "-subj", "/CN=x");
        exec("openssl", "pkcs12", "-export", "-in", cert, "-inkey", key, "-out", d + "c.p12", "-passout", "pass:pw");
        try (RedisServers rs = new RedisServers()) {
            int tls = RedisServers.freePort();
            // The server listens for TLS on a separate free port and requires the password pw.
            rs.start("--tls-port", "" + tls, "--tls-cert-file", cert, "--tls-key-file", key, "--tls-ca-cert-file", cert, "--requirepass", "pw");
            var s = new RedisSettings();
            s.useSSL = true;
            s.sslServerCert = cert;
            s.sslClientCert = d + "c.p12";
            s.sslClientCertPassword = s.password = "pw";
            s.sslEnabledProtocols = "TLSv1.3";
            // Database 3 is selected during open, and CLIENT INFO confirms it with db=3.
            s.logicalDatabase = 3;
            String info = (String) run(open(tls, s), "CLIENT INFO").get(0);
            assertTrue(info.contains("db=3"), info);
            Files.writeString(Path.of(d + "both.pem"), Files.readString(Path.of(key)) + Files.readString(Path.of(cert)));
            s.sslClientCert = d + "both.pem";
            // The same key and certificate, joined in one PEM file, also authenticate.
            s.sslClientCertType = "PEMKEY_FILE";
            assertEquals("PONG", run(open(tls, s), "PING").get(0));
            s.sslServerCert = "*";
            s.sslClientCert = null;
            // With the client certificate removed, the PING is expected to fail.
            assertThrows(PE, () -> run(open(tls, s), "PING"));
        }
    }

    @Test
    void redirects() throws Exception {
        try (RedisServers rs = new RedisServers()) {
            int bus = RedisServers.freePort();
            int a = rs.start("--cluster-enabled", "yes", "--cluster-port", "" + RedisServers.freePort());
            // Node b's bus port is kept so it can be passed to CLUSTER MEET.
            int b = rs.start("--cluster-enabled", "yes", "--cluster-port", "" + bus);
            RedisNode na = open(a, new RedisSettings()), nb = open(b, new RedisSettings());
            run(na, "CLUSTER ADDSLOTSRANGE 0 16383");
            run(na, "CLUSTER MEET 127.0.0.1 " + b + " " + bus);
            ProcessingException ex = null;
            // Nodes take time to learn of each other, so GET foo on b is retried up to 100 times,
            // 50 ms apart, until it fails with a redirect.
            for (int i = 0; i < 100 && RedirectHelper.getRedirect(ex = assertThrows(PE, () -> run(nb, "GET foo"))) == null; i++)
                Thread.sleep(50);
            // Node b redirects with MOVED to a, which owns every slot.
            assertEquals("MOVED127.0.0.1:" + a, RedirectHelper.getRedirect(ex) + RedirectHelper.getRedirectAddress(ex));
            // Key foo hashes to slot 12182; marking that slot as migrating to b makes a answer ASK
            // for a key it lacks.
            run(na, "CLUSTER SETSLOT 12182 MIGRATING " + run(nb, "CLUSTER MYID").get(0));
            ex = assertThrows(PE, () -> run(na, "GET foo"));
            assertEquals("ASK127.0.0.1:" + b, RedirectHelper.getRedirect(ex) + RedirectHelper.getRedirectAddress(ex));
            run(nb, "CLUSTER SETSLOT 12182 IMPORTING " + run(na, "CLUSTER MYID").get(0));
            // A SET through RedisSession on a still returns OK once b is importing the slot, which
            // requires the ASK to b to be followed.
            assertEquals(List.of("OK"), new RedisSession(null, new RedisSettings()).run(na, -1, "SET", "foo", "x"));
        }
    }

    static void exec(String... cmd) throws Exception {
        // Requires exit status 0; stderr is merged into stdout.
        assertEquals(0, new ProcessBuilder(cmd).redirectErrorStream(true).start().waitFor());
    }
}
