/*
 * Finds the current Redis master through the Sentinel nodes listed in the settings. Each pass asks
 * the Sentinels in order for the master address, then connects to that node directly and checks
 * its role with ROLE, falling back to INFO replication. When asked, it also collects replicas that
 * are not flagged down and confirm an attached replica role. discoverMaster repeats the pass up to
 * three times with a pause between passes. lastError carries the reason for the latest failed pass
 * into the logs and the final exception, and every connection opened is closed in a finally block.
 */
package PelveBex;

import java.util.ArrayList;
import java.util.List;

/**
 * Discovers the Redis master from a list of Sentinel nodes.
 * Workflow: SENTINEL get-master-addr-by-name &lt;name&gt; -> master host:port,
 * and optionally SENTINEL replicas &lt;name&gt; -> list of replica host:port.
 * Tries Sentinels in list order, uses the first confirmed answer.
 */
class SentinelDiscovery {
    /**
     * Parsed once in the constructor; the list order is the order in which Sentinels are tried.
     */
    protected List<HostPort> sentinels;
    protected String masterName;
    /**
     * clientConfig supplies the connect timeout and is passed to every RedisNode; connectionConfig
     * is copied as the template for Sentinel and candidate-node connections.
     */
    private RedisSettings clientConfig;
    private RedisSettings connectionConfig;
    private RedisLogger logger;
    /**
     * Set only by a failed pass and read into log messages and the final exception.
     */
    private String lastError;

    public SentinelDiscovery(RedisSettings clientConfig, RedisSettings connectionConfig, RedisLogger logger) {
        this.clientConfig = clientConfig;
        this.connectionConfig = connectionConfig;
        // A null or empty configured name falls back to "mymaster".
        this.masterName = !Utils.isNullOrEmpty(connectionConfig.sentinelMasterName) ? connectionConfig.sentinelMasterName : "mymaster";
        this.logger = logger;
        this.sentinels = parseSentinelAddresses(connectionConfig.sentinelServers);
    }

    /**
     * Returns discovered master (and replicas from the same Sentinel answer).
     * Retries the full Sentinel discovery a few times with a short delay before giving up.
     */
    public DiscoveryResult discoverMaster(boolean withReplicas) throws ProcessingException {
        // Checked before any network work; parseSentinelAddresses drops malformed tokens, so a
        // list made only of such tokens also ends here.
        if (sentinels == null || sentinels.size() == 0) {
            throw Errors.wrap(new DiscoveryException(
                    "SentinelServers is empty. Provide at least one Sentinel host:port."));
        }
        // Three full passes at most; sleeping happens only between passes, so a run that fails
        // every time waits 2 × 500 ms in total.
        int maxTries = 3;
        for (int i = 0; i < maxTries; i++) {
            DiscoveryResult result = discoverMasterFromSentinels(withReplicas);
            if (result != null)
                return result;
            logSentinel(4, Utils.format("Sentinel discovery attempt {0} of {1} failed: {2}", new String[]{Utils.fromInt(i + 1), Utils.fromInt(maxTries), lastError}));
            if (i + 1 < maxTries)
                sleep(500);
        }
        throw Errors.wrap(new DiscoveryException(
                Utils.format("Could not discover Redis master '{0}' from any Sentinel node after {1} attempts. {2}",
                        new String[]{masterName, Utils.fromInt(maxTries), lastError})));
    }

    private void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            ThreadUtil.handleInterrupt(e);
        }
    }

    /** Single pass over all Sentinels; returns null on failure (sets lastError). */
    private DiscoveryResult discoverMasterFromSentinels(boolean withReplicas) throws ProcessingException {
        // These choose which of four lastError messages a failed pass reports.
        boolean anySentinelReachable = false;
        // Set when a reachable Sentinel has no address for masterName; failure holds the message
        // of the last exception raised after a connection opened.
        boolean masterCriteriaFailed = false;
        String failure = null;
        for (int i = 0; i < sentinels.size(); i++) {
            HostPort sentinel = sentinels.get(i);
            RedisNode sentinelConn = null;
            try {
                // If connecting throws, sentinelConn stays null, so this Sentinel neither counts
                // as reachable nor sets failure.
                sentinelConn = this.connectToSentinel(sentinel);
                anySentinelReachable = true;
                String[] master = this.getMasterAddr(sentinelConn);
                if (master == null) {
                    masterCriteriaFailed = true;
                    logSentinel(4, Utils.format("Sentinel {0}:{1} does not know master '{2}'", new String[]{sentinel.host, Utils.fromInt(sentinel.port), masterName}));
                    // Closed and nulled here so the finally block does not close it a second time.
                    sentinelConn.close();
                    sentinelConn = null;
                    continue;
                }
                // Sentinel can still briefly return the old master during failover; do not use
                // a node unless its ROLE confirms that it is master.
                if (!isMaster(master))
                    continue;
                // Reached only after the node confirmed the master role; the port text goes
                // through Utils.parseInt with 6379 as its second argument.
                DiscoveryResult result = new DiscoveryResult(new HostPort(master[0], Utils.parseInt(master[1], 6379)));
                if (withReplicas) {
                    // Replicas come from the same Sentinel that named the master, and each is kept
                    // only if it confirms an attached replica role.
                    List<HostPort> replicas = getReplicas(sentinelConn);
                    for (int r = 0; r < replicas.size(); r++) {
                        HostPort replica = replicas.get(r);
                        if (isReplicaRole(replica)) {
                            result.replicas.add(replica);
                        }
                    }
                }
                return result;
            } catch (Exception e) {
                if (sentinelConn != null)
                    failure = Utils.getErrorMessage(e);
                logSentinel(4, Utils.format("Could not reach Sentinel {0}:{1}: {2}", new String[]{sentinel.host, Utils.fromInt(sentinel.port), Utils.getErrorMessage(e)}));
            } finally {
                // Also runs on continue and return, so the Sentinel connection is closed however
                // the iteration ends, including after replicas are listed.
                if (sentinelConn != null) {
                    try {
                        sentinelConn.close();
                    } catch (Exception ignore) {
                    }
                }
            }
        }
        // Precedence is: none reachable, master unknown, a failed command, role not confirmed.
        if (!anySentinelReachable) {
            // Example: the first Sentinel refuses the connection and the second has no address for
            // the master; the first flag is then true and masterCriteriaFailed is true, so the
            // SentinelMasterName message is chosen.
            lastError = Utils.format("No Sentinel nodes are reachable. Please check: {0}.",
                    new String[]{describeSentinels()});
        } else if (masterCriteriaFailed) {
            lastError = Utils.format("Reachable Sentinel nodes do not recognise master '{0}'. Please check SentinelMasterName.",
                    new String[]{masterName});
        } else if (failure != null) {
            lastError = failure;
        } else {
            // Reached when every reachable Sentinel named a master, none passed the role check,
            // and nothing threw after a connection opened.
            lastError = Utils.format("Sentinel reported a node for master '{0}', but it did not confirm the 'master' role (a failover may be in progress).",
                    new String[]{masterName});
        }
        return null;
    }

    private RedisNode connectToSentinel(HostPort sentinel) throws ProcessingException {
        RedisSettings sentinelCfg = createSentinelConfig(sentinel);
        RedisNode connection = new RedisNode(sentinel.host, sentinel.port,
                sentinelCfg, logger, clientConfig);
        connection.setConnectTimeout(clientConfig.getConnectTimeout());
        // The flag closes a node whose open threw, and the exception still propagates to the
        // caller's catch.
        boolean opened = false;
        try {
            connection.open();
            opened = true;
            return connection;
        } finally {
            if (!opened)
                connection.close();
        }
    }

    /** SENTINEL get-master-addr-by-name &lt;name&gt; */
    private String[] getMasterAddr(RedisNode sentinelConn) throws ProcessingException {
        String command = "SENTINEL get-master-addr-by-name " + masterName;
        RedisCommand cmd = new RedisCommand(-1L, command, connectionConfig);
        RedisRequest query = new RedisRequest(cmd, sentinelConn);
        List<?> response = query.readResponse(query.send());
        // Fewer than two elements, or an empty host or port, gives null, which the caller treats
        // as an unknown master.
        if (response == null || response.size() < 2) {
            return null;
        }
        String host = (String) response.get(0);
        String port = (String) response.get(1);
        if (Utils.isNullOrEmpty(host) || Utils.isNullOrEmpty(port)) {
            return null;
        }
        return new String[]{host, port};
    }

    /** SENTINEL replicas &lt;name&gt; (returns an empty list if no replicas) */
    private List<HostPort> getReplicas(RedisNode sentinelConn) throws ProcessingException {
        String command = "SENTINEL replicas " + masterName;
        RedisCommand cmd = new RedisCommand(-1L, command, connectionConfig);
        RedisRequest query = new RedisRequest(cmd, sentinelConn);
        List<?> response = query.readResponse(query.send());
        List<HostPort> replicas = new ArrayList<HostPort>();
        if (response == null) {
            return replicas;
        }
        for (int i = 0; i < response.size(); i++) {
            Object entry = response.get(i);
            // Each entry is a flat alternating key/value list; the j + 1 bound ignores a trailing
            // key with no value.
            if (!(entry instanceof List)) {
                continue;
            }
            List<?> info = (List<?>) entry;
            String ip = null;
            String port = null;
            String flags = null;
            for (int j = 0; j + 1 < info.size(); j += 2) {
                String key = Utils.toText(info.get(j));
                String val = Utils.toText(info.get(j + 1));
                if (Utils.equalsIgnoreCase("ip", key)) {
                    ip = val;
                } else if (Utils.equalsIgnoreCase("port", key)) {
                    port = val;
                } else if (Utils.equalsIgnoreCase("flags", key)) {
                    flags = val;
                }
            }
            // Example: ip "h1", port "6380", flags "slave,s_down" is skipped for its down flag;
            // with flags "slave" it is kept as h1:6380.
            if (Utils.isNullOrEmpty(ip) || Utils.isNullOrEmpty(port)) {
                continue;
            }
            if (hasDownFlag(flags)) {
                continue;
            }
            replicas.add(new HostPort(ip,
                    Utils.parseInt(port, 6379)));
        }
        return replicas;
    }

    /** True if the replica flags contain any down/unreachable marker. */
    private static boolean hasDownFlag(String flags) {
        // Flags are split on commas, trimmed and compared case-insensitively. Null or empty means
        // not down, and "slave,disconnected" counts as down.
        if (Utils.isNullOrEmpty(flags)) {
            return false;
        }
        String[] parts = Utils.split(flags, true, ",");
        for (int i = 0; i < parts.length; i++) {
            String f = Utils.trim(parts[i]);
            if (Utils.equalsIgnoreCase("s_down", f) || Utils.equalsIgnoreCase("o_down", f) || Utils.equalsIgnoreCase("disconnected", f)) {
                return true;
            }
        }
        return false;
    }

    /** Check whether a discovered replica is currently attached as a replica. */
    private boolean isReplicaRole(HostPort node) {
        return checkRole(node, "slave");
    }

    /** Check whether the discovered address is currently a master. */
    private boolean isMaster(String[] addr) {
        return checkRole(new HostPort(addr[0], Utils.parseInt(addr[1], 6379)), "master");
    }

    private boolean checkRole(HostPort node, String role) {
        // The copy is pointed at the node with sentinel mode off, so the connection goes straight
        // to the node. A failed connect logs and returns false, and the finally block closes the
        // connection on every path.
        RedisSettings config = this.connectionConfig.copy();
        config.server = node.host;
        config.port = node.port;
        config.sentinelEnabled = false;
        RedisNode connection = null;
        try {
            try {
                connection = new RedisNode(node.host, node.port, config, logger, clientConfig);
                connection.setConnectTimeout(clientConfig.getConnectTimeout());
                connection.open();
            } catch (Exception ex) {
                logSentinel(4, Utils.format("Could not connect to candidate node {0}:{1}: {2}", new String[]{node.host, Utils.fromInt(node.port), Utils.getErrorMessage(ex)}));
                return false;
            }
            try {
                RedisCommand cmd = new RedisCommand(-1L, "ROLE", config);
                RedisRequest query = new RedisRequest(cmd, connection);
                List<?> response = query.readResponse(query.send());
                if (response != null && response.size() > 0) {
                    // ROLE's first element is the role name; for a replica, the fourth element
                    // must be "connected". A mismatch falls through to false.
                    if (Utils.equalsIgnoreCase(role, Utils.toText(response.get(0)))) {
                        if (Utils.equalsIgnoreCase("slave", role)) {
                            return response.size() > 3 && Utils.equalsIgnoreCase("connected", Utils.toText(response.get(3)));
                        }
                        return true;
                    }
                }
            } catch (ProcessingException ex) {
                // Only a ProcessingException from ROLE triggers the INFO fallback, which reuses
                // this still-open connection before the finally block closes it.
                logSentinel(4, Utils.format("ROLE command failed for {0}:{1}, falling back to INFO replication: {2}", new String[]{node.host, Utils.fromInt(node.port), Utils.getErrorMessage(ex)}));
                return checkRoleViaInfo(connection, config, role);
            }
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ignore) {
                }
            }
        }
        return false;
    }

    private boolean checkRoleViaInfo(RedisNode connection, RedisSettings config, String role) {
        if (connection == null)
            return false;
        try {
            RedisCommand cmd = new RedisCommand(-1L, "INFO replication", config);
            RedisRequest query = new RedisRequest(cmd, connection);
            List<?> response = query.readResponse(query.send());
            // Exactly one element, the INFO text, is expected.
            if (response == null || response.size() != 1)
                return false;
            String[] lines = Utils.splitOn((String) response.get(0), "\r\n");
            String runtimeRole = null;
            String masterLinkStatus = null;
            for (int i = 0; i < lines.length; i++) {
                // Each line is "key:value"; only the text between the first and second colon is
                // used as the value.
                String[] parts = Utils.splitOn(lines[i], ":");
                if (parts.length < 2)
                    continue;
                if (Utils.equalsIgnoreCase("role", parts[0]))
                    runtimeRole = Utils.trim(parts[1]);
                else if (Utils.equalsIgnoreCase("master_link_status", parts[0]))
                    masterLinkStatus = Utils.trim(parts[1]);
            }
            // Example: "role:slave\r\nmaster_link_status:down" matches the slave role but fails
            // the link check, and a missing master_link_status also fails; the master role needs
            // no link check.
            if (!Utils.equalsIgnoreCase(role, runtimeRole)) {
                return false;
            }
            if (!Utils.equalsIgnoreCase("slave", role))
                return true;
            return Utils.equalsIgnoreCase("up", masterLinkStatus);
        } catch (Exception ex) {
            logSentinel(4, Utils.format("INFO replication fallback failed: {0}", new String[]{Utils.getErrorMessage(ex)}));
            return false;
        }
    }

    private RedisSettings createSentinelConfig(HostPort sentinel) {
        // Swaps in the Sentinel-specific user, password and TLS settings, and forces a direct
        // standalone connection with sentinel and cluster modes off.
        RedisSettings config = this.connectionConfig.copy();
        config.server = sentinel.host;
        config.port = sentinel.port;
        config.user = this.connectionConfig.sentinelUser;
        config.password = this.connectionConfig.sentinelPassword;
        config.useSSL = this.connectionConfig.sentinelUseSsl;
        config.sslOptions = this.connectionConfig.sentinelSslOptions;
        config.directConnection = true;
        config.serverType = ServerType.Standalone;
        config.sentinelEnabled = false;
        config.clusterEnabled = false;
        return config;
    }

    private static List<HostPort> parseSentinelAddresses(String servers) {
        // Example: "s1,s2:26380,s3:x:y" yields s1:26379 and s2:26380; the third token splits into
        // three parts and is dropped.
        List<HostPort> list = new ArrayList<HostPort>();
        if (Utils.isNullOrEmpty(servers)) {
            return list;
        }
        String[] parts = Utils.split(servers, true, ",");
        for (int i = 0; i < parts.length; i++) {
            String token = parts[i];
            String[] hp = Utils.split(token, true, ":");
            if (hp.length == 1) {
                list.add(new HostPort(hp[0], 26379));
            } else if (hp.length == 2) {
                int port = 26379;
                try {
                    // If Utils.toInt throws, the port stays 26379.
                    port = Utils.toInt(hp[1], 26379);
                } catch (Exception ex) {
                }
                list.add(new HostPort(hp[0], port));
            }
        }
        return list;
    }

    private String describeSentinels() {
        // Produces text such as "h1:26379, h2:26380" for the message used when no Sentinel is
        // reachable.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sentinels.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(sentinels.get(i).host).append(":").append(sentinels.get(i).port);
        }
        return sb.toString();
    }

    private void logSentinel(int level, String message) {
        // Without a logger messages are dropped; each logged message is prefixed with "[Sentinel]
        // ".
        if (logger != null) {
            logger.log(level, LogCategories.CONNECTION, Utils.format("[Sentinel] {0}", new String[]{message}));
        }
    }
}
