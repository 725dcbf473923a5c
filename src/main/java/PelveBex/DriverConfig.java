package PelveBex;

/**
 * Settings of a JDBC driver that is loaded by its class name.
 */
interface DriverConfig {
    String getDriverName();

    DriverConfig createCopy();
}
