/*
 * Owns the connections of one session and runs commands on them. connect must come first: it fills
 * the name-to-node map with Master-1 and Replica-n, or with one entry per master address for a
 * cluster, and sets the default node. run sends a command under the node's lock and follows
 * redirects, registering new nodes by address. Table names and columns are inferred by scanning
 * matching keys and reading each key's type and hash fields. close closes every node and empties
 * the map.
 */
package PelveBex;

import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

public class RedisSession {
    private final RedisSettings settings;
    private final RedisLogger logger;
    private final LinkedHashMap<String, RedisNode> nodes = new LinkedHashMap<String, RedisNode>();
    private RedisNode defaultNode;

    public RedisSession(ConnectionProperties properties, RedisSettings settings) {
        this.settings = settings;
        // The logger of DriverProperties is reused when one is given; otherwise a new one is built
        // from the log settings.
        logger = properties instanceof DriverProperties d ? d.getLogger() : new RedisLogger(settings.logFile, settings.verbosity, settings.maxLogFileSize);
    }

    public void connect() throws Exception {
        if (settings.serverType == ServerType.Cluster) {
            // the masters come from the cluster itself; the seed is only asked
            RedisNode seed = open(new HostPort(settings.server, settings.port));
            try {
                // CLUSTER NODES returns one line per node: field 1 is host:port, with extra parts
                // after @ or a comma that the split drops, and field 2 is the comma-separated
                // flags.
                for (String line : Utils.split(Utils.toText(run(seed, -1, "CLUSTER", "NODES").get(0)), true, "\n")) {
                    String[] f = Utils.split(line, true, " ");
                    // Wrapping the flags in commas matches master only as a whole flag. For
                    // example, "myself,master" matches, while "master,fail" is skipped because of
                    // fail.
                    if (("," + f[2] + ",").contains(",master,") && !f[2].contains("fail"))
                        getNodeForAddress(f[1].split("[@,]")[0]);
                }
            } finally {
                // The seed is never added to the map, so it is closed even when a master has the
                // same address.
                seed.close();
            }
            // The first master listed becomes the default; with no master lines, next() throws
            // NoSuchElementException.
            defaultNode = nodes.values().iterator().next();
            return;
        }
        HostPort master = new HostPort(settings.server, settings.port);
        List<HostPort> replicas = new ArrayList<HostPort>();
        if (settings.serverType == ServerType.Sentinel) {
            // The discovered master and replicas replace the configured server and port.
            DiscoveryResult found = new SentinelDiscovery(settings, settings, logger).discoverMaster(settings.sentinelReadFromReplicas);
            master = found.master;
            replicas = found.replicas;
        } else if (settings.serverType == ServerType.MasterSlave) {
            // Reader endpoints and the replica set are joined into one comma list, with null
            // treated as empty.
            for (String e : Utils.split(Utils.nullToEmpty(settings.readerEndpoints) + "," + Utils.nullToEmpty(settings.replicaSet), true, ","))
                replicas.add(HostPort.parse(e.trim()));
        }
        // Replicas are named Replica-1, Replica-2 and so on in list order, which getReadNode
        // relies on.
        nodes.put("Master-1", defaultNode = open(master));
        for (int i = 0; i < replicas.size(); i++)
            nodes.put("Replica-" + (i + 1), open(replicas.get(i)));
    }

    /**
     * Opens a connection without registering it; callers decide whether to store it.
     */
    RedisNode open(HostPort address) throws ProcessingException {
        RedisNode node = new RedisNode(address.host, address.port, settings, logger, settings);
        node.open();
        return node;
    }

    /** Runs one command, following a MOVED or ASK redirect; deadline: absolute ms, -1 none. */
    ArrayList<Object> run(RedisNode node, long deadline, String... args) throws ProcessingException {
        RedisCommand command = new RedisCommand(args);
        command.deadline = deadline;
        RedisRequest request = new RedisRequest(command, node);
        try {
            // The node lock keeps another thread's request from running between this send and its
            // read on the same connection.
            synchronized (node) {
                return request.readResponse(request.send());
            }
        } catch (ProcessingException ex) {
            // Only MOVED and ASK errors are handled; any other error propagates unchanged.
            String redirect = RedirectHelper.getRedirect(ex);
            if (redirect == null)
                throw ex;
            node = getNodeForAddress(RedirectHelper.getRedirectAddress(ex));
            // MOVED reruns the whole command through run, so further redirects are followed as
            // well.
            if (redirect.equals("MOVED"))
                return run(node, deadline, args);
            // ASK retries once on the target, with ASKING sent first inside the same lock; a
            // redirect from this retry is thrown.
            request = new RedisRequest(command, node);
            synchronized (node) {
                new RedisRequest(new RedisCommand(-1, "ASKING", null), node).send(); // reply dropped by the next read
                return request.readResponse(request.send());
            }
        }
    }

    public synchronized void close() {
        for (RedisNode node : nodes.values())
            node.close();
        nodes.clear();
        defaultNode = null;
    }

    /**
     * False before connect and after close, because defaultNode is null then.
     */
    public boolean isConnected() {
        return defaultNode != null && defaultNode.isConnected();
    }

    public RedisSettings getSettings() {
        return settings;
    }

    public ServerType getServerType() {
        return settings.serverType;
    }

    public boolean usesSingleNode() {
        return settings.serverType == ServerType.Standalone || settings.serverType == ServerType.Sentinel;
    }

    public boolean isMasterSlave() {
        return settings.serverType == ServerType.MasterSlave;
    }

    public RedisNode getDefaultNode() {
        return defaultNode;
    }

    /** The node a SELECT reads from: the first replica where the session has one. */
    public RedisNode getReadNode() {
        // Only Sentinel or MasterSlave sessions with replicas have Replica-1; cluster nodes are
        // named by address, so a cluster reads from defaultNode.
        RedisNode replica = getNode("Replica-1");
        return replica != null ? replica : defaultNode;
    }

    public synchronized String[] getNodeNames() {
        return nodes.keySet().toArray(new String[0]);
    }

    public synchronized RedisNode getNode(String name) {
        return nodes.get(name);
    }

    /**
     * The map is keyed by the address text as given, and the lock stops two threads from opening
     * the same address twice.
     */
    public synchronized RedisNode getNodeForAddress(String address) throws ProcessingException {
        RedisNode node = nodes.get(address);
        if (node == null)
            nodes.put(address, node = open(HostPort.parse(address)));
        return node;
    }

    /**
     * With separator ':', keys user:1 and a:b:c give the tables user and a:b. A key with no
     * separator, or with it only at index 0, gives no table. The set keeps first-seen order and
     * drops duplicates.
     */
    public String[] getTableNames() throws Exception {
        LinkedHashSet<String> names = new LinkedHashSet<String>();
        for (String pattern : settings.tablePatterns) {
            for (String key : scanKeys(defaultNode, pattern, settings.tableScanDepth)) {
                int i = key.lastIndexOf(settings.patternSeparator);
                String name = i > 0 ? key.substring(0, i) : null;
                // Keys is skipped because getColumns gives it a fixed layout, and tables defined
                // in settings are skipped as well.
                if (name != null && !name.equalsIgnoreCase("Keys") && !settings.definedTables.containsKey(Utils.normalizeKey(name)))
                    names.add(name);
            }
        }
        return names.toArray(new String[0]);
    }

    public String getKeyPattern(String table) {
        TableDefinition def = settings.definedTables.get(Utils.normalizeKey(table));
        // An undefined table matches keys that start with its name and the separator, so user
        // becomes user:*.
        return def != null ? def.keyPattern : table + settings.patternSeparator + "*";
    }

    /** SCAN MATCH over every master of a cluster, else over node; limit -1 means all keys. */
    public List<String> scanKeys(RedisNode one, String pattern, int limit) throws Exception {
        List<String> keys = new ArrayList<String>();
        // In a cluster every registered node is scanned, including any added by redirects, and the
        // one argument is ignored.
        for (RedisNode node : settings.serverType == ServerType.Cluster ? getNodes() : List.of(one)) {
            // Cursor 0 starts a SCAN, and the server returns 0 once iteration ends.
            String cursor = "0";
            do {
                ArrayList<Object> reply = run(node, -1, "SCAN", cursor, "MATCH", pattern, "COUNT", "1000");
                cursor = Utils.toText(reply.get(0));
                for (Object key : (List<?>) reply.get(1)) {
                    // The limit counts keys across all nodes and is checked before each add. Limit
                    // 0 therefore returns an empty list after the first SCAN.
                    if (limit >= 0 && keys.size() >= limit)
                        return keys;
                    keys.add(Utils.toText(key));
                }
            } while (!cursor.equals("0"));
        }
        return keys;
    }

    /**
     * A copy, so callers iterate outside the lock while getNodeForAddress may add nodes.
     */
    private synchronized List<RedisNode> getNodes() {
        return new ArrayList<RedisNode>(nodes.values());
    }

    /** The columns of the tables given. */
    public ColumnInfo[] getColumns(TableInfo[] tables) throws Exception {
        List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
        for (TableInfo table : tables)
            columns.addAll(List.of(getColumns(table.name, defaultNode)));
        return columns.toArray(new ColumnInfo[0]);
    }

    /**
     * Every table starts with RedisKey. Other columns are inferred from up to rowScanDepth
     * matching keys: hash field names are added in first-seen order, a string key adds Value, and
     * other types add nothing.
     */
    ColumnInfo[] getColumns(String table, RedisNode node) throws Exception {
        List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
        columns.add(column(table, "RedisKey", Types.VARCHAR));
        if (table.equalsIgnoreCase("Keys")) {
            for (String name : new String[] { "ValueType", "ValueIndex", "Value" })
                columns.add(column(table, name, Types.VARCHAR));
            columns.add(column(table, "TTL", Types.BIGINT));
            return columns.toArray(new ColumnInfo[0]);
        }
        LinkedHashSet<String> names = new LinkedHashSet<String>();
        for (String key : scanKeys(node, getKeyPattern(table), settings.rowScanDepth)) {
            String type = Utils.toText(run(node, -1, "TYPE", key).get(0));
            if (type.equals("hash")) {
                for (Object field : run(node, -1, "HKEYS", key))
                    names.add(Utils.toText(field));
            } else if (type.equals("string"))
                names.add("Value");
        }
        for (String name : names)
            columns.add(column(table, name, Types.VARCHAR));
        return columns.toArray(new ColumnInfo[0]);
    }

    private ColumnInfo column(String table, String name, int type) {
        // BIGINT columns get size 19, the digit count of Long.MAX_VALUE; the last argument is
        // false only for RedisKey.
        return new ColumnInfo("CData", "Redis", table, name, type, type == Types.BIGINT ? "BIGINT" : "VARCHAR",
                type == Types.BIGINT ? 19 : settings.defaultColumnSize, !name.equals("RedisKey"));
    }
}
