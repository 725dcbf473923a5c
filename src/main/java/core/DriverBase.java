/*
 * Shared JDBC driver logic. A URL is accepted by its prefix, and its properties are merged with
 * the caller's. A CoreConnection is then built from the DataConnection opened by DriverCore's
 * installed factory, plus a ClassFactory found by name.
 */
package core;

import java.sql.*;
import java.util.*;

public class DriverBase {
    protected final DriverSettings settings;

    public DriverBase(DriverSettings settings) { this.settings = settings; }

    public Connection connect(String url, Properties info) throws SQLException {
        // Returning null for a foreign URL lets DriverManager try other drivers, as JDBC expects.
        if (!acceptsURL(url))
            return null;
        Properties props = PropertyCatalog.parse(url);
        // Caller properties are added after the URL's, so a key set in both takes the caller's
        // value.
        props.putAll(info);
        // For cdata.jdbc.redis.RedisDriver this gives cdata.jdbc.redis.RedisJDBCClassFactory,
        // which must have a no-argument constructor.
        String factory = getClass().getName().replaceAll("Driver$", "JDBCClassFactory");
        return DriverCore.call(() -> new CoreConnection(DriverCore.factory.open(props), (ClassFactory) Class.forName(factory).getDeclaredConstructor().newInstance()));
    }

    /**
     * The prefix comparison ignores case.
     */
    public boolean acceptsURL(String url) { return url != null && url.regionMatches(true, 0, settings.urlPrefix, 0, settings.urlPrefix.length()); }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        List<DriverPropertyInfo> list = new ArrayList<>();
        for (PropertyInfoReader r = PropertyCatalog.open(url); r.next();) {
            DriverPropertyInfo p = new DriverPropertyInfo(r.getColumn(0), r.getColumn(3));
            p.description = r.getColumn(4);
            // Only the exact text "true" in column 7 marks a property as required. An empty column
            // 9 means there are no fixed choices.
            p.required = r.getColumn(7).equals("true");
            p.choices = r.getColumn(9).isEmpty() ? null : r.getColumn(9).split(",");
            list.add(p);
        }
        return list.toArray(new DriverPropertyInfo[0]);
    }

    public int getMajorVersion() { return ProductInfo.version(0); }
    public int getMinorVersion() { return ProductInfo.version(1); }
    public boolean jdbcCompliant() { return false; }
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
}
