/*
 * Creates a Redis DataConnection, gives it the properties, then opens it, so the properties are in
 * place before open runs.
 */
package core;

import PelveBex.*;

public class DefaultFactory {
    public DataConnection open(java.util.Properties props) throws Exception {
        DataConnection dc = (DataConnection) ConnectionFactory.instance.create(ConnectionKind.Redis);
        dc.setProperties(new DriverProperties(props));
        dc.open();
        return dc;
    }
}
