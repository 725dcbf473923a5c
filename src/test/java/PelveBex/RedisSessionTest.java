package PelveBex;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class RedisSessionTest {
    static RedisSession connect(int port, ServerType type, String... replicasSentinelsName) throws Exception {
        RedisSettings s = new RedisSettings();
        s.server = "127.0.0.1";
        s.port = port;
        s.serverType = type;
        s.tablePatterns = new String[] { "*:*" };
        if (replicasSentinelsName.length > 0) {
            s.readerEndpoints = s.sentinelServers = replicasSentinelsName[0];
            s.sentinelPassword = "pw";
            s.sentinelMasterName = replicasSentinelsName[1];
            s.sentinelReadFromReplicas = true;
        }
        RedisSession session = new RedisSession(null, s);
        session.connect();
        return session;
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
            RedisSession s = connect(port, ServerType.Standalone);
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
            RedisSession s = connect(ports[1], ServerType.Cluster);
            assertEquals(3, s.getNodeNames().length);
            assertEquals(3, s.scanKeys("*", -1).size());
            s.close();
        }
    }

    @Test
    void masterSlaveNamesMasterAndReplicas() throws Exception {
        try (RedisServers servers = new RedisServers()) {
            int master = servers.start(), replica = servers.start();
            RedisSession s = connect(master, ServerType.MasterSlave, "127.0.0.1:" + replica, null);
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
            int replica = servers.start("--replicaof", "127.0.0.1", "" + master);
            RedisServers.until("connected", replica, "ROLE");
            String sentinel = "127.0.0.1:" + servers.start("--sentinel", "--requirepass", "pw", "--sentinel", "monitor", "m", "127.0.0.1", "" + master, "1");
            RedisServers.until("master-link-status\nok", Integer.parseInt(sentinel.substring(10)), "-a", "pw", "SENTINEL", "REPLICAS", "m");
            RedisSession s = connect(0, ServerType.Sentinel, sentinel, "m");
            assertEquals(master, s.getDefaultNode().getPort());
            assertEquals(replica, s.getNode("Replica-1").getPort());
            s.close();
            Exception e = assertThrows(ProcessingException.class, () -> connect(0, ServerType.Sentinel, sentinel, "nope"));
            assertTrue(e.getMessage().contains("do not recognise master 'nope'"), e.getMessage());
            e = assertThrows(ProcessingException.class, () -> connect(0, ServerType.Sentinel, "127.0.0.1:" + RedisServers.freePort(), "m"));
            assertTrue(e.getMessage().contains("No Sentinel nodes are reachable"), e.getMessage());
        }
    }
}
