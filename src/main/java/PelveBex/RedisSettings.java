/*
 * Holds every option for one connection as public, mutable fields with their defaults: server
 * address and credentials, logging, key and table scanning, firewall, SSL, SSH, timeouts, replica
 * and sentinel settings, and the server layout. Other code reads and writes the fields directly,
 * and copy() gives a separate instance to adjust for another node. The copy is shallow, so the
 * tablePatterns and ignoreTypeErrors arrays, the definedTables table and the two SSL option
 * objects stay shared between the original and every copy.
 */
package PelveBex;

import java.util.Hashtable;

/**
 * The settings of one connection, filled from the connection properties; a copy serves one node
 * (a sentinel, a replica) with its own address and credentials.
 */
public class RedisSettings implements Cloneable {
    public String server;
    /**
     * Defaults to 6379, the standard Redis port.
     */
    public int port = 6379;
    public String user;
    public String password;
    public String authScheme;

    public String logFile;
    public int verbosity;
    public String maxLogFileSize;

    public int logicalDatabase;
    public boolean enableSelect = true;
    public int rowScanDepth = 50;
    public int tableScanDepth = -1;
    public int defaultColumnSize = 2000;
    public String patternSeparator = ":";
    public boolean hasTablePattern;
    public String[] tablePatterns;
    /** Keyed by the upper-case table name. */
    public Hashtable<String, TableDefinition> definedTables = new Hashtable<String, TableDefinition>();
    public int[] ignoreTypeErrors;
    public String ignoreTypes;

    public boolean firewallAutoDetect;
    public String firewallType;
    public String firewallServer;
    public int firewallPort;
    public String firewallUser;
    public String firewallPassword;

    public boolean useSSL;
    public String sslServerCert;
    public String sslClientCert;
    public String sslClientCertSubject;
    public String sslClientCertPassword;
    public String sslClientCertType;
    public String sslEnabledProtocols;
    public Object sslOptions;

    public boolean parallelMode;
    public int maxPageSize = 5;
    public boolean useIScan;
    public boolean useGetShardCount;

    public boolean useSSH;
    public String sshAuthMode;
    public String sshUser;
    public String sshPassword;
    public String sshServer;
    /**
     * Defaults to 22, the standard SSH port.
     */
    public int sshPort = 22;
    public String sshServerFingerprint;
    public String sshClientCert;
    public String sshClientCertType;
    public String sshClientCertSubject;
    public String sshClientCertPassword;

    /** Milliseconds; 0 or less means none. */
    public int queryTimeout = -1;
    /** Seconds; 0 or less means none. */
    public int timeout = 60;
    public boolean useResp3;

    public String replicaSet;
    public String readerEndpoints;

    public String sentinelServers;
    public String sentinelMasterName;
    public String sentinelUser;
    public String sentinelPassword;
    public String sentinelAuthScheme;
    public boolean sentinelReadFromReplicas;
    public boolean sentinelUseSsl;
    public Object sentinelSslOptions;

    public ServerType serverType = ServerType.Standalone;
    public boolean directConnection;
    public boolean sentinelEnabled;
    public boolean clusterEnabled;

    /**
     * Object.clone copies each field value, so primitive and String fields are independent
     * afterwards, while a change made inside a shared array or the definedTables table shows in
     * both instances.
     */
    public RedisSettings copy() {
        try {
            return (RedisSettings) clone();
        } catch (CloneNotSupportedException ex) {
            // Cannot happen in practice because the class implements Cloneable; it is wrapped so
            // callers need not handle a checked exception.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Converts seconds to milliseconds, for example 60 to 60000; 0 or a negative value gives 0.
     */
    public int getConnectTimeout() {
        return timeout > 0 ? timeout * 1000 : 0;
    }
}
