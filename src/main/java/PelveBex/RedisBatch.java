package PelveBex;

import static PelveBex.Utils.toText;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;

/** INSERT, UPDATE and DELETE, run at once or queued for executeBatch. */
public class RedisBatch implements BatchExecutor {
    private static final Map<String, String> INSERTS = Map.of("string", "SET", "list", "RPUSH", "set", "SADD", "zset", "ZADD", "hash", "HSET");

    private final RedisSession session;
    private final ConnectionProperties properties;
    private final List<DataStatement> statements = new ArrayList<>();
    private final List<UpdateListener> listeners = new ArrayList<>();
    private int[] results = new int[0];
    private Exception[] errors = new Exception[0];

    public RedisBatch(RedisSession session, ConnectionProperties properties) {
        this.session = session;
        this.properties = properties;
    }

    public void executeUpdate(DataStatement stmt, UpdateListener listener) throws Exception {
        update(stmt, listener);
    }

    private int update(DataStatement stmt, UpdateListener listener) throws Exception {
        int count = run(stmt.getCommand());
        if (listener != null)
            listener.onUpdate(count);
        return count;
    }

    public void executeUpdateInContext(DataStatement stmt, UpdateListener listener, ExecutionContext context) throws Exception {
        if (context == null || !context.batch) {
            executeUpdate(stmt, listener);
            return;
        }
        statements.add(stmt);
        listeners.add(listener);
    }

    public void executeBatch() {
        results = new int[statements.size()];
        errors = new Exception[statements.size()];
        for (int i = 0; i < results.length; i++) {
            try {
                results[i] = update(statements.get(i), listeners.get(i));
            } catch (Exception ex) {
                results[i] = Statement.EXECUTE_FAILED;
                errors[i] = ex;
            }
        }
        statements.clear();
        listeners.clear();
    }

    public int[] getBatchResults() {
        return results;
    }

    public int getUpdateCount(int index) {
        return results[index];
    }

    public Exception getBatchError(int index) {
        return errors[index];
    }

    public int getBatchSize() {
        return results.length;
    }

    /** The count: rows inserted, or rows the WHERE clause matched. */
    private int run(SqlCommand cmd) throws Exception {
        TableReader reader = new TableReader(session, new TableContext(null), cmd, null, properties);
        long d = reader.deadline;
        if (cmd.getStatement() instanceof Insert insert) {
            Map<String, Object> v = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (int i = 0; i < insert.getColumns().size(); i++)
                v.put(insert.getColumns().get(i).getColumnName(), reader.eval(null).v(insert.getValues().getExpressions().get(i)));
            if (reader.isKeys())
                write(d, toText(v.get("RedisKey")), Utils.orDefault(toText(v.get("ValueType")), "string"), v.get("ValueIndex"), v.get("Value"), v.get("TTL"));
            else
                write(d, toText(v.remove("RedisKey")), v);
            return 1;
        }
        Expression where = cmd.getStatement() instanceof Update u ? u.getWhere() : ((Delete) cmd.getStatement()).getWhere();
        Map<String, Object> set = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (cmd.getStatement() instanceof Update update) {
            for (UpdateSet s : update.getUpdateSets())
                for (int i = 0; i < s.getColumns().size(); i++)
                    set.put(s.getColumns().get(i).getColumnName(), reader.eval(null).v(s.getValues().get(i)));
        }
        // in Keys an UPDATE, or a DELETE whose WHERE names Value or ValueIndex, works on elements, not keys
        boolean element = set.size() > 0 || where != null && where.toString().matches("(?is).*\\bValue(Index)?\\b.*");
        List<Object[]> matched = reader.read(where, session.getDefaultNode());
        var keys = new java.util.HashSet<>(); // key mode: each key once
        matched.removeIf(row -> reader.isKeys() && !element && !keys.add(row[0]));
        for (Object[] row : matched) {
            String key = (String) row[0], type = reader.isKeys() ? toText(row[1]) : "";
            if (!reader.isKeys() && set.size() > 0)
                write(d, key, set);
            else if (type.equals("list") && set.size() > 0)
                TableReader.call(session, d, "LSET", key, toText(row[2]), toText(set.getOrDefault("Value", row[3])));
            else {
                TableReader.call(session, d, !reader.isKeys() || !element || type.equals("string") ? new String[] { "DEL", key }
                        : type.equals("list") ? new String[] { "LREM", key, "1", toText(row[3]) }
                        : new String[] { type.equals("set") ? "SREM" : type.equals("zset") ? "ZREM" : "HDEL", key, toText(row[type.equals("hash") ? 2 : 3]) });
                if (set.size() > 0)
                    write(d, key, type, set.getOrDefault("ValueIndex", row[2]), set.getOrDefault("Value", row[3]), set.getOrDefault("TTL", row[4]));
            }
        }
        return matched.size();
    }

    private void write(long d, String key, String type, Object index, Object value, Object ttl) throws Exception {
        String command = INSERTS.get(type);
        if (command == null)
            throw TableReader.sqlError("The value type '{0}' isn't supported.", type);
        TableReader.call(session, d, type.equals("zset") || type.equals("hash")
                ? new String[] { command, key, toText(index), toText(value) } : new String[] { command, key, toText(value) });
        if (ttl != null)
            TableReader.call(session, d, Long.parseLong(toText(ttl)) < 0 ? new String[] { "PERSIST", key } : new String[] { "EXPIRE", key, toText(ttl) });
    }

    private void write(long d, String key, Map<String, Object> v) throws Exception {
        boolean string = v.size() == 1 && v.containsKey("Value");
        List<String> args = new ArrayList<>(List.of(string ? "SET" : "HSET", key));
        v.forEach((f, x) -> args.addAll(string ? Arrays.asList(toText(x)) : Arrays.asList(f, toText(x))));
        TableReader.call(session, d, args.toArray(new String[0]));
    }
}
