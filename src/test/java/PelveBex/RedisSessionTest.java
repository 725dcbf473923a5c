/*
 * Tests RedisSession and RedisConnection against four deployment shapes: a standalone server that
 * drops its clients, a three-node cluster, a master with a reader endpoint, and a
 * sentinel-monitored master with one replica. Each test starts its own servers through
 * RedisServers in try-with-resources, so they are destroyed even when an assertion fails. connect
 * builds RedisSettings directly. open goes through the connection factory with string properties,
 * the path that RedisConnectionTest also uses.
 */
package PelveBex;

import static PelveBex.RedisServers.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.*;
import org.junit.jupiter.api.Test;

class RedisSessionTest {
    /** o: replicas or sentinels, master name */
    static RedisSession connect(int port, ServerType type, String... o) throws Exception {
        RedisSettings s = new RedisSettings();
        s.server = "127.0.0.1";
        s.port = port;
        s.serverType = type;
        if (o.length > 0) {
            s.readerEndpoints = s.sentinelServers = o[0];
            s.sentinelPassword = "pw";
            s.sentinelMasterName = o[1];
            s.sentinelReadFromReplicas = true;
            s.logicalDatabase = 1;
        }
        RedisSession session = new RedisSession(null, s);
        session.connect();
        return session;
    }

    static RedisConnection open(int port, String... props) throws Exception {
        Properties p = new Properties();
        p.setProperty("Server", "127.0.0.1");
        p.setProperty("Port", "" + port);
        // Props are name/value pairs applied after the defaults, so Server and Port can be
        // overridden.
        for (int i = 0; i < props.length; i += 2)
            p.setProperty(props[i], props[i + 1]);
        var c = (RedisConnection) ConnectionFactory.instance.create(ConnectionKind.Redis);
        c.setProperties(new DriverProperties(p));
        c.open();
        return c;
    }

    @Test
    void standaloneReconnects() throws Exception {
        try (RedisServers servers = new RedisServers()) {
            int port = servers.start();
            RedisSession s = connect(port, ServerType.Standalone);
            // Killing all normal clients drops the session's socket; the next command must fail
            // and leave the session disconnected, and only close followed by connect restores it.
            cli(port, "CLIENT", "KILL", "TYPE", "normal");
            assertThrows(ProcessingException.class, () -> s.run(s.getDefaultNode(), -1, "PING"));
            assertFalse(s.isConnected());
            s.close();
            s.connect();
            assertEquals(List.of("PONG"), s.run(s.getDefaultNode(), -1, "PING"));
            s.close();
            assertFalse(s.isConnected());
        }
    }

    @Test
    void clusterFollowsMoved() throws Exception {
        try (RedisServers servers = new RedisServers()) {
            int[] ports = servers.cluster();
            for (String k : new String[] { "a", "b", "c" })
                cli(ports[0], "-c", "SET", k, k + "1");
            RedisConnection c = open(ports[0], "ServerType", "Cluster");
            assertEquals(Set.of("a1", "b1", "c1"), new HashSet<Object>(c.executeCommand("GET a;GET b;GET c")));
            var errors = new ArrayList<String>();
            // fetchRows in cluster mode must leave two entries in errors, one per command.
            c.fetchRows(new QueryResult(null, List.of(new Object[] { "GET a" }, new Object[] { "GET b" })), 0, 2, new ArrayList<>(), errors);
            assertEquals(2, errors.size());
            // FLUSHDB must reach every master, as the per-node DBSIZE checks confirm.
            c.executeCommand("FLUSHDB");
            for (int p : ports)
                assertEquals("0", cli(p, "DBSIZE").trim());
            c.close();
        }
    }

    @Test
    void masterSlaveReadsFromReplica() throws Exception {
        try (RedisServers servers = new RedisServers()) {
            int master = servers.start(), replica = servers.start();
            // The two servers do not replicate, so the key exists only on the reader endpoint and
            // the SELECT proves that reads go there.
            cli(replica, "SET", "a:1", "x"); // only a read from the replica finds it
            RedisConnection c = open(master, "ServerType", "MasterSlave", "ReaderEndpoints", "127.0.0.1:" + replica);
            assertEquals(List.of("[a:1, x]"), RedisConnectionTest.query(c, "SELECT * FROM a"));
            c.close();
        }
    }

    @Test
    void sentinelDiscovery() throws Exception {
        try (RedisServers servers = new RedisServers()) {
            // A zero diskless sync delay lets the replica finish its first sync without waiting.
            int master = servers.start("--repl-diskless-sync-delay", "0");
            int replica = servers.start("--replicaof", "127.0.0.1", "" + master);
            until("connected", replica, "ROLE");
            // The sentinel requires password pw and uses quorum 1, so the session must
            // authenticate with sentinelPassword.
            int port = servers.start("--sentinel", "--requirepass", "pw", "--sentinel", "monitor", "m", "127.0.0.1", "" + master, "1");
            String sentinel = "127.0.0.1:" + port;
            // Waits until the sentinel has discovered the replica with its link ok; before that
            // Replica-1 would not be found.
            until("master-link-status\nok", port, "-a", "pw", "SENTINEL", "REPLICAS", "m");
            // Port 0 is passed because the master address comes from the sentinel, as the getPort
            // check confirms.
            RedisSession s = connect(0, ServerType.Sentinel, sentinel, "m");
            assertEquals(master, s.getDefaultNode().getPort());
            assertEquals(replica, s.getNode("Replica-1").getPort());
            s.close();
            Exception e = assertThrows(ProcessingException.class, () -> connect(0, ServerType.Sentinel, sentinel, "nope"));
            assertTrue(e.getMessage().contains("recognise master 'nope'"));
            // Nothing listens on a fresh free port, so no sentinel can be reached.
            e = assertThrows(ProcessingException.class, () -> connect(0, ServerType.Sentinel, "127.0.0.1:" + freePort(), "m"));
            assertTrue(e.getMessage().contains("No Sentinel nodes"));

            // after a failover a write reconnects through the sentinel to the new master
            RedisConnection c = open(master, "ServerType", "Sentinel", "SentinelServers", sentinel, "SentinelMasterName", "m", "SentinelPassword", "pw");
            // After failover the sentinel reports the old replica as master; killing the old
            // master's clients breaks c's socket, so the first insert fails and the retry must
            // reach the new master through the sentinel.
            cli(port, "-a", "pw", "SENTINEL", "FAILOVER", "m");
            until("" + replica, port, "-a", "pw", "SENTINEL", "GET-MASTER-ADDR-BY-NAME", "m");
            cli(master, "CLIENT", "KILL", "TYPE", "normal");
            String insert = "INSERT INTO Keys (RedisKey, Value) VALUES ('k', 'v')";
            assertThrows(ProcessingException.class, () -> RedisConnectionTest.update(c, insert));
            RedisConnectionTest.update(c, insert);
            assertEquals("v\n", cli(replica, "GET", "k"));
        }
    }

    @Test
    void serverTypeResolution() throws Exception {
        try (RedisServers servers = new RedisServers()) {
            int port = servers.start();
            // Cluster would fail here
            open(port, "ServerType", "MasterSlave", "EnableCluster", "true").close();
            java.nio.file.Path log = Files.createTempFile("redis", ".log");
            // 1000 bytes plus new log lines exceed MaxLogFileSize 1KB, so the old contents must
            // roll over unchanged into log.1.
            Files.writeString(log, "x".repeat(1000));
            // Without ServerType, a ReaderEndpoints setting must resolve to MasterSlave, as the
            // log line shows.
            open(port, "ReaderEndpoints", "127.0.0.1:" + port, "Logfile", log.toString(), "Verbosity", "1", "MaxLogFileSize", "1KB").close();
            assertTrue(Files.readString(log).contains("Using ServerType=MasterSlave"));
            assertEquals(1000, Files.size(java.nio.file.Path.of(log + ".1")));
            Exception e = assertThrows(ProcessingException.class, () -> open(port, "ServerType", "Foo"));
            assertTrue(e.getMessage().contains("value 'Foo'"));
            // Sentinel and cluster settings are rejected when both are given.
            e = assertThrows(ProcessingException.class, () -> open(port, "SentinelServers", "x", "EnableCluster", "true"));
            assertTrue(e.getMessage().contains("cannot both be set"));
        }
    }
}
