/*
 * Names the four server layouts; RedisSettings defaults to Standalone.
 */
package PelveBex;

public enum ServerType {
    Standalone, MasterSlave, Cluster, Sentinel
}
