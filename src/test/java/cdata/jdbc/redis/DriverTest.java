/*
 * Drives the JDBC front end through DriverManager, statements, database metadata, pooled
 * connections and the static helpers on RedisDriver. All of it runs against a redis-server seeded
 * with two user hashes. statementsRunSql flushes the database, so it calls start again in finally,
 * which launches and seeds another server and repoints url; later tests then do not depend on run
 * order. value reads one column of the first row of a metadata result and falls back to the column
 * name when the result is empty.
 */
package cdata.jdbc.redis;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import java.sql.*;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import javax.sql.*;
import org.junit.jupiter.api.*;
import PelveBex.RedisServers;

class DriverTest {
    /**
     * Static so the lifecycle methods and every test share the servers and url.
     */
    static RedisServers servers = new RedisServers();
    static String url;

    @BeforeAll
    static void start() throws Exception {
        int port = servers.start();
        // The url carries semicolon-terminated name=value pairs after the jdbc:redis: prefix;
        // other tests append further pairs directly to it.
        url = "jdbc:redis:Server=127.0.0.1;Port=" + port + ";";
        RedisServers.cli(port, "HSET", "user:1", "name", "Ann", "age", "30");
        RedisServers.cli(port, "HSET", "user:2", "name", "Bob", "age", "41");
    }

    @AfterAll
    static void stop() { servers.close(); }

    @Test
    void driverManagerFindsTheDriver() throws Exception {
        Properties p = new Properties();
        p.setProperty("Server", "127.0.0.1");
        p.setProperty("Port", url.replaceAll(".*Port=(\\d+);", "$1"));
        DriverManager.getConnection(url).close();
        DriverManager.getConnection("jdbc:redis:", p).close();
        Driver d = DriverManager.getDriver(url);
        assertFalse(d.acceptsURL("jdbc:mysql://x"));
        // No registered driver accepts that prefix, so DriverManager throws.
        assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:other:Server=x"));
        // getPropertyInfo must merge the supplied Properties, reporting Server as required with
        // its given value.
        assertTrue(Arrays.stream(d.getPropertyInfo(url, p)).anyMatch(i -> i.name.equals("Server") && i.required && i.value.equals("127.0.0.1")));
    }

    @Test
    void statementsRunSql() throws Exception {
        try (Connection c = DriverManager.getConnection(url)) {
            c.setAutoCommit(false);
            c.setReadOnly(true);
            assertNull(c.getWarnings());
            PreparedStatement ps = c.prepareStatement("SELECT name, age FROM user WHERE RedisKey = ?");
            assertEquals(1, ps.getParameterMetaData().getParameterCount());
            ps.setString(1, "user:2");
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            assertEquals("Bob", rs.getString("name"));
            assertEquals(41, rs.getInt("age"));
            assertEquals("age", rs.getMetaData().getColumnName(2));
            assertFalse(rs.next());
            // Calling next past the end keeps returning false instead of throwing.
            assertFalse(rs.next());
            rs.close();
            assertTrue(rs.isClosed());
            ps = c.prepareStatement("SELECT name FROM user WHERE age = ?");
            // A double 41 must still match Bob's age.
            ps.setDouble(1, 41);
            assertEquals("Bob", value(ps.executeQuery(), "name", null));

            Statement s = c.createStatement();
            assertEquals(ResultSet.TYPE_FORWARD_ONLY, s.getResultSetType());
            // maxRows 1 cuts the two user rows to one; it is reset to 0, meaning no limit, before
            // the Keys query.
            s.setMaxRows(1);
            assertEquals(1, s.getMaxRows());
            s.setQueryTimeout(5);
            rs = s.executeQuery("SELECT * FROM user");
            assertTrue(rs.next());
            assertFalse(rs.next());
            assertEquals(1, s.executeUpdate("INSERT INTO Keys (RedisKey, ValueType, Value) VALUES ('k1', 'string', 'v')"));
            assertEquals(1, s.getUpdateCount());
            s.addBatch("INSERT INTO Keys (RedisKey, ValueType, Value) VALUES ('k2', 'string', 'a')");
            s.addBatch("INSERT INTO Keys (RedisKey, ValueType, Value) VALUES ('k3', 'string', 'b')");
            assertArrayEquals(new int[] { 1, 1 }, s.executeBatch());
            s.setMaxRows(0);
            rs = s.executeQuery("SELECT Value, ValueIndex FROM Keys WHERE RedisKey = 'k3'");
            assertTrue(rs.next());
            assertEquals("b", rs.getObject(1));
            // wasNull reflects the last getString, which read a null ValueIndex for a string key.
            assertTrue(rs.getString(2) == null && rs.wasNull());
            // The quoted table name still resolves to user; only user:1 has an age under 40.
            rs = s.executeQuery("SELECT RedisKey FROM \"user\" WHERE name IN ('Ann', 'Bob') AND age < 40");
            assertTrue(rs.next());
            assertEquals("user:1", rs.getString(1));
            assertFalse(rs.next());
            assertEquals("The clause 'ORDER BY' isn't supported.", assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM user ORDER BY age")).getMessage());

            // Both the escape call syntax and EXEC run the Flush procedure, after which no user
            // rows remain.
            CallableStatement cs = c.prepareCall("{call Flush}");
            assertEquals(0, cs.getParameterMetaData().getParameterCount());
            cs.execute();
            assertFalse(s.executeQuery("SELECT * FROM user").next());
            s.execute("EXEC Flush");
            assertThrows(SQLException.class, () -> s.executeQuery("SELECT FROM WHERE"));
        } finally {
            start();
        }
    }

    @Test
    void databaseMetaData() throws Exception {
        try (Connection c = DriverManager.getConnection(url)) {
            DatabaseMetaData md = c.getMetaData();
            assertEquals("Redis", md.getDatabaseProductName());
            assertTrue(md.getDatabaseProductVersion().matches("\\d+\\..*"));
            assertTrue(md.getDriverName().contains("Redis"));
            // The first four characters of the version string must equal major.minor, which only
            // fits when the two take four characters together, such as a two-digit major with a
            // one-digit minor.
            assertEquals(md.getDriverMajorVersion() + "." + md.getDriverMinorVersion(), md.getDriverVersion().substring(0, 4));
            assertEquals("CData", value(md.getCatalogs(), "TABLE_CAT", null));
            assertEquals("Redis", value(md.getSchemas(), "TABLE_SCHEM", null));
            assertEquals("user", value(md.getTables(null, null, "user", null), "TABLE_NAME", null));
            assertEquals("name", value(md.getColumns(null, null, "user", "name"), "COLUMN_NAME", null));
            assertEquals("Flush", value(md.getProcedures(null, null, null), "PROCEDURE_NAME", null));
            // These calls only check that each result has both named columns; the rows are not
            // inspected.
            value(md.getProcedureColumns(null, null, "Flush", null), "COLUMN_NAME", "COLUMN_TYPE");
            value(md.getPrimaryKeys(null, null, "user"), "COLUMN_NAME", "KEY_SEQ");
            value(md.getIndexInfo(null, null, "user", false, false), "INDEX_NAME", "NON_UNIQUE");
            value(md.getBestRowIdentifier(null, null, "user", 0, true), "COLUMN_NAME", "SCOPE");
            value(md.getFunctions(null, null, null), "FUNCTION_NAME", "FUNCTION_TYPE");
        }
    }

    /** The first row's value of column; the result must have column and other. */
    static String value(ResultSet rs, String column, String other) throws SQLException {
        // findColumn throws SQLException when other is absent, failing the test.
        if (other != null)
            rs.findColumn(other);
        // On an empty result findColumn still checks that column exists, and its name is returned
        // in place of a value.
        return rs.next() ? rs.getString(column) : rs.getMetaData().getColumnName(rs.findColumn(column));
    }

    @Test
    void pooledConnections() throws Exception {
        List<String> events = new ArrayList<>();
        ConnectionEventListener l = new ConnectionEventListener() {
            public void connectionClosed(ConnectionEvent e) { events.add("closed"); }
            public void connectionErrorOccurred(ConnectionEvent e) { events.add("error: " + e.getSQLException().getMessage()); }
        };
        // Closing the handle fires connectionClosed, and a later getConnection must return the
        // same handle object.
        PooledConnection pc = new RedisConnectionPoolDataSource(url).getPooledConnection();
        pc.addConnectionEventListener(l);
        Connection c = pc.getConnection();
        assertTrue(c.createStatement().executeQuery("SELECT * FROM user").next());
        c.close();
        assertEquals(List.of("closed"), events);
        assertSame(c, pc.getConnection());
        // After pc.close the listener is added again and getConnection must fail, reporting the
        // failure through connectionErrorOccurred as well as by throwing.
        pc.close();
        pc.addConnectionEventListener(l);
        assertThrows(SQLException.class, pc::getConnection);
        assertEquals("error: Invalid physical connection.", events.get(events.size() - 1));
    }

    /**
     * Acts as its own logger: getLogger returns the same object for any name, and info collects
     * each line so the test can search them.
     */
    public static class Factory {
        final List<String> lines = new ArrayList<>();
        public Object getLogger(String name) { return this; }
        public void info(String line) { lines.add(line); }
    }

    @Test
    void staticHelpers() throws Exception {
        // Deregistering then registering must leave the driver available for the DriverManager
        // calls below.
        RedisDriver.deregister();
        assertFalse(RedisDriver.isRegistered());
        RedisDriver.register();

        Factory f = new Factory();
        RedisDriver.setCustomizedLoggerFactory(f);
        Path dir = Files.createTempDirectory("rsd");
        // A malformed schema file must be reported through the custom logger factory without
        // failing the connection.
        Files.writeString(dir.resolve("bad.rsd"), "<not xml");
        DriverManager.getConnection(url + "Location=" + dir + ";Verbosity=1;").close();
        assertTrue(f.lines.stream().anyMatch(s -> s.contains("bad.rsd")), f.lines.toString());
        assertEquals("Cannot assign null OAuth refresher on connection", assertThrows(IllegalArgumentException.class, () -> RedisDriver.setOAuthTokenRefresh(null)).getMessage());

        AtomicInteger threads = new AtomicInteger();
        // Counts threads the driver creates; with parallel mode and one key per page the assertion
        // expects at least two.
        RedisDriver.setThreadFactory(r -> { threads.incrementAndGet(); return new Thread(r); });
        try (Connection c = DriverManager.getConnection(url + "ParallelMode=true;MaxPageSize=1;")) {
            assertTrue(c.createStatement().executeQuery("SELECT * FROM user").next());
        }
        assertTrue(threads.get() >= 2);

        assertTrue(RedisDriver.getInformation(null).containsKey("License"));
        assertTrue(RedisDriver.getInformation("sync").containsKey("PreferredCacheOptions"));
        assertFalse(RedisDriver.getInformation("cloudhub").containsKey("License"));
        List<String[]> rows = RedisDriver.getPropertyInfo(url, false);
        // Each property row has 18 fields, and passing true must return more rows than false.
        assertEquals(18, rows.get(0).length);
        assertTrue(rows.size() < RedisDriver.getPropertyInfo(url, true).size());

        // The incomplete SELECT fails with an error whose source is SQL and code 0; visitError
        // sees one record, and formatErrorRecords renders it starting "SQL [0]: ".
        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url).createStatement().executeQuery("SELECT * FROM"));
        assertTrue(RedisDriver.containsErrorSource(e, "SQL"));
        assertEquals(0, RedisDriver.getErrorCodeFromSource(e, "SQL"));
        assertEquals(e.getMessage(), RedisDriver.findErrorProperty(e, "Message"));
        List<Object> seen = new ArrayList<>();
        RedisDriver.visitError(e, (java.util.function.Consumer<Object>) seen::add);
        assertEquals(1, seen.size());
        assertTrue(RedisDriver.formatErrorRecords(e).startsWith("SQL [0]: "));
    }
}
