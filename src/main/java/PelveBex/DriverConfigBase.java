/*
 * Adds a settable driver class name, leaving naming and copying to subclasses.
 */
package PelveBex;

abstract class DriverConfigBase implements DriverConfig {
    protected String driverClass;

    public void setDriverClass(String driverClass) {
        this.driverClass = driverClass;
    }
}
