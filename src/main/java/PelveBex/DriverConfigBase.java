package PelveBex;

/**
 * Holds the driver class that a configuration names.
 */
abstract class DriverConfigBase implements DriverConfig {
    protected String driverClass;

    public void setDriverClass(String driverClass) {
        this.driverClass = driverClass;
    }
}
