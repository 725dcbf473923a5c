/*
 * Exercises the Redis connection layer end to end against one redis-server that is started before
 * the tests and stopped after them. Each test opens a connection through the session-test helper.
 * Most tests first reseed the database with a fixed mix of string, list, set, sorted set and hash
 * keys. The tests then check table and column metadata, SQL queries and updates, raw command
 * execution, batching, recovery and schema files. Query results are flattened into sorted strings,
 * so the assertions do not depend on the order in which Redis returns keys.
 */
package PelveBex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.junit.jupiter.api.*;

class RedisConnectionTest {
    /**
     * Shared by every test; port is assigned in start before any test runs, so the helpers below
     * need that to have happened first.
     */
    static final RedisServers servers = new RedisServers();
    static int port;

    @BeforeAll
    static void start() throws Exception {
        port = servers.start();
    }

    @AfterAll
    static void stop() {
        servers.close();
    }

    /**
     * Props are name/value pairs, e.g. open("DefineTables", "people=person:*") sets DefineTables
     * to people=person:*; an odd count fails in the helper with an index out of range.
     */
    static RedisConnection open(String... props) throws Exception {
        return RedisSessionTest.open(port, props);
    }

    /**
     * FLUSHDB runs first so each test sees exactly the keys in the semicolon-separated command
     * list, whatever earlier tests wrote; the two user hashes and the person hash back the user
     * and people tables asserted later.
     */
    static RedisConnection data(String... props) throws Exception {
        var c = open(props);
        c.executeCommand("FLUSHDB");
        c.executeCommand("SET s hello;RPUSH l a b;SADD st x;ZADD z 2 m;HSET h f v;HSET user:1 name ann age 30;HSET user:2 name bob age 40;HSET person:1 name cy");
        return c;
    }

    /**
     * Reads until next returns false, turns each row into a bracketed string such as "[bob]", then
     * sorts, so keyspace order does not matter; a null value prints as null.
     */
    static List<String> rows(RowReader r) throws Exception {
        List<String> rows = new ArrayList<>();
        while (r.next()) {
            Object[] row = new Object[r.getColumns().length];
            for (int i = 0; i < row.length; i++)
                row[i] = r.getValue(i);
            rows.add(Arrays.toString(row));
        }
        rows.sort(null);
        return rows;
    }

    /**
     * Parameters bind in order to the ? placeholders.
     */
    static List<String> query(RedisConnection c, String sql, Object... params) throws Exception {
        SqlCommand cmd = new SqlCommand(sql);
        cmd.setParameters(List.of(params));
        return rows(c.executeQuery(c.prepare(cmd), new ExecutionContext(), 0));
    }

    /**
     * The callback stores the count reported by executeUpdate; -1 remains if it never fires.
     */
    static int update(RedisConnection c, String sql) throws Exception {
        int[] n = { -1 };
        c.executeUpdate(c.prepare(new SqlCommand(sql)), count -> n[0] = count);
        return n[0];
    }

    /**
     * Items must be TableInfo or ColumnInfo; anything else fails the cast.
     */
    static List<String> names(Object[] items) {
        return Arrays.stream(items).map(x -> x instanceof TableInfo t ? t.name : ((ColumnInfo) x).name).toList();
    }

    @Test
    void metadata() throws Exception {
        var c = data("DefineTables", "people=person:*");
        assertEquals("CData.Redis", c.getCatalogs()[0].name + "." + c.getSchemas(null)[0].name);
        List<String> tables = names(c.getTables(null, null, null, null));
        // The defined table people and the built-in Keys table come first; the next two are
        // discovered from key prefixes in either order, hence the sort.
        assertEquals(List.of("people", "Keys"), tables.subList(0, 2));
        assertEquals(List.of("person", "user"), tables.subList(2, 4).stream().sorted().toList());
        // % acts as a wildcard, so "us%" matches user but not people or person.
        assertEquals(List.of("user"), names(c.getTables(null, null, "us%", null)));
        assertEquals(0, c.getTables(null, null, null, new String[] { "VIEW" }).length);
        assertEquals(List.of("RedisKey", "ValueType", "ValueIndex", "Value", "TTL"), names(c.getColumns(null, null, "Keys", null)));
        assertEquals(List.of("RedisKey", "name", "age"), names(c.getColumns(null, null, "user", null)));
        assertEquals(List.of("user", "user", "user"), Arrays.stream(c.getColumns(null, null, "us%", null)).map(x -> x.table).toList());
        assertEquals("Flush", c.getProcedures(null, null, null)[0].name);
        assertEquals(0, c.getFunctions(null, null, null).length + c.getIndexInfo(null, null, "user").length);
    }

    @Test
    void queries() throws Exception {
        var c = data("DefineTables", "people=person:*", "QueryTimeout", "1");
        // Each Redis type maps onto the Keys shape: a list gives one row per element with its
        // position in ValueIndex, a hash its field name, a zset its score, while strings and sets
        // leave ValueIndex null; TTL -1 means no expiry.
        assertEquals(List.of("[h, hash, f, v, -1]", "[l, list, 0, a, -1]", "[l, list, 1, b, -1]", "[s, string, null, hello, -1]", "[st, set, null, x, -1]", "[z, zset, 2, m, -1]"),
                query(c, "SELECT * FROM Keys WHERE RedisKey IN ('s', 'l', 'st', 'z', 'h')"));
        // With parameter 35 only bob (age 40) passes; ann fails age >= 35 and is also excluded by
        // LIKE 'a%'.
        assertEquals(List.of("[bob]"), query(c, "SELECT name FROM user WHERE age >= ? AND NOT (name = 'x' OR name LIKE 'a%') AND age IS NOT NULL", 35));
        assertEquals(List.of("[person:1, cy]"), query(c, "SELECT * FROM people"));
        // Resets command statistics so the check after the next query sees only the commands that
        // query issued.
        c.executeCommand("CONFIG RESETSTAT");
        assertEquals(List.of("[hello]"), query(c, "SELECT Value FROM Keys WHERE RedisKey = ?", "s"));
        // An equality filter on RedisKey must read the key directly instead of scanning the
        // keyspace.
        assertFalse(c.executeCommand("INFO commandstats").get(0).toString().contains("cmdstat_scan"));
        var p = open("ParallelMode", "true", "MaxPageSize", "2");
        // Parallel paging with two keys per page must return the same rows as the default
        // connection.
        assertEquals(query(c, "SELECT * FROM Keys"), query(p, "SELECT * FROM Keys"));
        assertEquals(393220, assertThrows(ProcessingException.class, () -> query(c, "SELECT * FROM user#TEMP")).getCode());
        // Pausing clients for 1.5 seconds makes the next query on c run past its one-second
        // QueryTimeout.
        p.executeCommand("CLIENT PAUSE 1500");
        assertThrows(ProcessingException.class, () -> query(c, "SELECT * FROM Keys"));
    }

    @Test
    void updates() throws Exception {
        var c = data();
        // Inserting into Keys with a hash type writes one field; the UPDATE then targets that
        // field by key and ValueIndex.
        assertEquals(1, update(c, "INSERT INTO Keys (RedisKey, ValueType, ValueIndex, Value) VALUES ('nh', 'hash', 'f', 'v')"));
        assertEquals(1, update(c, "UPDATE Keys SET Value = 'w' WHERE RedisKey = 'nh' AND ValueIndex = 'f'"));
        // Deleting the list by key counts as one affected row even though it held two elements.
        assertEquals(1, update(c, "DELETE FROM Keys WHERE RedisKey = 'l'"));
        assertEquals(List.of("[nh, hash, f, w, -1]"), query(c, "SELECT * FROM Keys WHERE RedisKey IN ('nh', 'l')"));
        assertEquals(1, update(c, "INSERT INTO user (RedisKey, name) VALUES ('user:9', 'zed')"));
        assertEquals(1, update(c, "UPDATE user SET name = 'q' WHERE name = 'zed'"));
        assertEquals(List.of("[q]"), query(c, "SELECT name FROM user WHERE RedisKey = 'user:9'"));
        // ann (30) and bob (40) are under 50; user:9 has no age and does not match, giving 2.
        assertEquals(2, update(c, "DELETE FROM user WHERE age < 50"));
        ExecutionContext batch = new ExecutionContext();
        // In batch mode each insert is queued; executeBatch runs them, recording the bogus type as
        // EXECUTE_FAILED at its index while the other two still succeed.
        batch.batch = true;
        for (String v : new String[] { "'b', 'string'", "'b', 'bogus'", "'c', 'list'" })
            c.executeUpdateInContext(c.prepare(new SqlCommand("INSERT INTO Keys (RedisKey, ValueType, Value) VALUES (" + v + ", '1')")), null, batch);
        c.executeBatch();
        assertArrayEquals(new int[] { 1, java.sql.Statement.EXECUTE_FAILED, 1 }, c.getBatchResults());
        assertEquals(3, c.getBatchSize());
        assertNotNull(c.getBatchError(1));
    }

    @Test
    void commands() throws Exception {
        var c = data();
        // Semicolon-separated commands run in order with one reply each; the GET reply comes back
        // as the string "1".
        assertEquals(List.of("OK", "1"), c.executeCommand("SET a 1;GET a"));
        var rows = new ArrayList<ArrayList<Object>>();
        var errors = new ArrayList<String>();
        // The first element of each row is a command; rows and errors are filled per index, so
        // HGET on the string key a puts a WRONGTYPE error at index 1 instead of throwing.
        assertTrue(c.fetchRows(new QueryResult(null, List.of(new Object[] { "GET a" }, new Object[] { "HGET a f" })), 0, 10, rows, errors));
        assertEquals(List.of("1"), rows.get(0));
        assertTrue(errors.get(1).startsWith("WRONGTYPE"));
        // FLUSHDB yields an empty list while DBSIZE yields a Long.
        assertEquals(List.of(), c.executeCommand("FLUSHDB"));
        assertEquals(List.of(0L), c.executeCommand("DBSIZE"));
    }

    @Test
    void evaluation() throws Exception {
        var c = data();
        // A SELECT without a table is evaluated on the connection, returning the literals as one
        // row.
        assertEquals(List.of("[1, a]"), rows(c.evaluate(new SqlCommand("SELECT 1, 'a'"))));
        c.evaluateCommand(new SqlCommand("EXEC Flush"));
        assertEquals(List.of(0L), c.executeCommand("DBSIZE"));
    }

    @Test
    void connection() throws Exception {
        File log = File.createTempFile("redis", ".log");
        // Verbosity 3 lets the success message, which includes the server version, reach the log
        // file.
        var c = open("Logfile", log.getPath(), "Verbosity", "3");
        c.testConnection();
        assertTrue(Files.readString(log.toPath()).contains("Connection tested successfully, redis_version:"));
        // A separate server is used so the shared one survives the SHUTDOWN.
        try (RedisServers own = new RedisServers()) {
            int p = own.start();
            var r = open("Port", "" + p);
            RedisServers.cli(p, "SHUTDOWN", "NOSAVE");
            Exception e = assertThrows(Exception.class, r::testConnection);
            assertTrue(e.getMessage().startsWith("Test connection failed, error: "));
            // Restarting on the same port lets recover reconnect r with its existing settings.
            own.start(p);
            assertTrue(r.recover(e));
            assertEquals(List.of("PONG"), r.executeCommand("PING"));
        }
        assertTrue(assertThrows(ProcessingException.class, () -> open("AuthScheme", "Password")).getMessage().contains("'Password' is required"));
        // A * entry in IgnoreTypeErrors accepts the list despite the unknown name, while a list of
        // named types rejects bogus.
        open("IgnoreTypeErrors", "*,bogus").close();
        assertThrows(ProcessingException.class, () -> open("IgnoreTypeErrors", "int,bogus"));
    }

    /**
     * Writes a minimal schema file that declares a table with the given title and key pattern,
     * with RedisKey as key column; more is inserted inside rsb:info.
     */
    static void rsd(File dir, String title, String pattern, String more) throws Exception {
        Files.writeString(new File(dir, title + ".rsd").toPath(), "<rsb:script><rsb:info title='%s' other:keypattern='%s'><attr name='RedisKey' key='true'/>%s</rsb:info></rsb:script>".formatted(title, pattern, more));
    }

    @Test
    void schemaFiles() throws Exception {
        File dir = Files.createTempDirectory("rsd").toFile(), log = new File(dir, "log.txt");
        rsd(dir, "users", "user:*", "");
        // bad holds an element that is invalid where it stands, so loading it must log an error
        // and drop that table without failing the connection.
        rsd(dir, "bad", "bad:*", "<rsb:last/>");
        var c = data("Location", dir.getPath(), "Logfile", log.getPath(), "Verbosity", "1", "DefineTables", "folk=f:*");
        List<String> tables = names(c.getTables(null, null, null, null));
        assertTrue(tables.contains("users") && !tables.contains("bad"));
        assertTrue(Files.readString(log.toPath()).contains("rsb:last can only be within rsb:call or rsb:enum."));
        assertEquals("RedisKey", c.getIndexInfo(null, null, "users")[0].column);
        assertEquals(List.of("[ann]", "[bob]"), query(c, "SELECT name FROM users"));
        // Files written after the connection opened are still read at query time: folk now has a
        // pattern that conflicts with its DefineTables pattern f:*, while tmp is queryable but not
        // listed by getTables.
        rsd(dir, "folk", "person:*", "");
        rsd(dir, "tmp", "person:*", "");
        assertTrue(assertThrows(ProcessingException.class, () -> query(c, "SELECT name FROM folk")).getMessage().contains("conflicting key patterns"));
        assertEquals(List.of("[cy]"), query(c, "SELECT name FROM tmp"));
        assertEquals(0, c.getTables(null, null, "tmp", null).length);
    }
}
