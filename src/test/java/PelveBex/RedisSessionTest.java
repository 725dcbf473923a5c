package PelveBex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class RedisSessionTest {
    static RedisSettings settings(int port, ServerType type) {
        RedisSettings s = new RedisSettings();
        s.server = "127.0.0.1";
        s.port = port;
        s.serverType = type;
        s.tablePatterns = new String[] { "*:*" };
        return s;
    }

    static Object run(RedisNode node, String... args) throws Exception {
        RedisRequest r = new RedisRequest(new RedisCommand(args), node);
        return r.readResponse(r.send()).get(0);
    }

    @Test
    void standaloneConnectsReconnectsAndCloses() throws Exception {
        try (RedisServers servers = new RedisServers()) {
            int port = servers.start();
            RedisServers.cli(port, "HSET", "user:1", "name", "ann");
            RedisSession s = new RedisSession(null, settings(port, ServerType.Standalone));
            s.connect();
            assertArrayEquals(new String[] { "user" }, s.getTableNames());
            assertEquals("name", s.getColumns("user")[1].name);
            RedisServers.cli(port, "CLIENT", "KILL", "TYPE", "normal");
            assertThrows(ProcessingException.class, () -> run(s.getDefaultNode(), "PING"));
            assertFalse(s.isConnected());
            s.close();
            s.connect();
            assertEquals("PONG", run(s.getDefaultNode(), "PING"));
            s.close();
            assertFalse(s.isConnected());
        }
    }

    @Test
    void clusterLearnsEveryMaster() throws Exception {
        try (RedisServers servers = new RedisServers()) {
            int[] ports = servers.cluster();
            for (String k : new String[] { "a:1", "b:1", "c:1" })
                RedisServers.cli(ports[0], "-c", "SET", k, "v");
            RedisSession s = new RedisSession(null, settings(ports[1], ServerType.Cluster));
            s.connect();
            List<String> names = Arrays.asList(s.getNodeNames());
            for (int p : ports)
                assertTrue(names.contains("127.0.0.1:" + p), names.toString());
            assertEquals(3, s.scanKeys("*", -1).size());
            s.close();
        }
    }

    @Test
    void masterSlaveNamesMasterAndReplicas() throws Exception {
        try (RedisServers servers = new RedisServers()) {
            int master = servers.start(), replica = servers.start();
            RedisSettings set = settings(master, ServerType.MasterSlave);
            set.readerEndpoints = "127.0.0.1:" + replica;
            RedisSession s = new RedisSession(null, set);
            s.connect();
            assertArrayEquals(new String[] { "Master-1", "Replica-1" }, s.getNodeNames());
            assertEquals(master, s.getDefaultNode().getPort());
            assertEquals(replica, s.getNode("Replica-1").getPort());
            s.close();
        }
    }

    @Test
    void sentinelFindsMasterAndReplicas() throws Exception {
        try (RedisServers servers = new RedisServers()) {
            int master = servers.start("--repl-diskless-sync-delay", "0");
            int replica = servers.start("--replicaof", "127.0.0.1", String.valueOf(master));
            RedisServers.until("connected", replica, "ROLE");
            int sentinel = servers.start("--sentinel", "--requirepass", "pw", "--sentinel", "monitor", "mymaster", "127.0.0.1", String.valueOf(master), "1");
            RedisServers.until(String.valueOf(replica), sentinel, "-a", "pw", "SENTINEL", "REPLICAS", "mymaster");
            RedisSettings set = settings(0, ServerType.Sentinel);
            set.sentinelServers = "127.0.0.1:" + sentinel;
            set.sentinelPassword = "pw";
            set.sentinelReadFromReplicas = true;
            RedisSession s = new RedisSession(null, set);
            s.connect();
            assertEquals(master, s.getDefaultNode().getPort());
            assertEquals(replica, s.getNode("Replica-1").getPort());
            s.close();

            set.sentinelMasterName = "nope";
            Exception e = assertThrows(ProcessingException.class, () -> new RedisSession(null, set).connect());
            assertTrue(e.getMessage().contains("do not recognise master 'nope'"), e.getMessage());
            set.sentinelServers = "127.0.0.1:" + RedisServers.freePort();
            e = assertThrows(ProcessingException.class, () -> new RedisSession(null, set).connect());
            assertTrue(e.getMessage().contains("No Sentinel nodes are reachable"), e.getMessage());
        }
    }
}
