/*
 * Driver configuration fixing one JDBC driver class name; copies are fresh default instances.
 */
package PelveBex;

class Db2DriverConfig extends DriverConfigBase {
    public Db2DriverConfig() {
        super.setDriverClass("cdata.jdbc.db2.DB2Driver");
    }

    @Override
    public String getDriverName() {
        return "cdata.jdbc.db2.DB2Driver";
    }

    @Override
    public DriverConfig createCopy() {
        return new Db2DriverConfig();
    }
}
