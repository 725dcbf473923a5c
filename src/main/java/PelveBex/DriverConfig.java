/*
 * A driver configuration that names its driver and can copy itself.
 */
package PelveBex;

interface DriverConfig {
    String getDriverName();

    DriverConfig createCopy();
}
