package PelveBex;

/**
 * How the Redis servers of one connection are laid out.
 */
public enum ServerType {
    Standalone, MasterSlave, Cluster, Sentinel
}
