package PelveBex;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;

/**
 * Runs INSERT, UPDATE and DELETE, at once or queued for executeBatch, keeping each one's count or
 * error.
 */
public class RedisBatch implements BatchExecutor {
    private static final Map<String, String> INSERTS = Map.of("string", "SET", "list", "RPUSH", "set", "SADD", "zset", "ZADD", "hash", "HSET");

    private final RedisSession session;
    private final ConnectionProperties properties;
    private final List<DataStatement> statements = new ArrayList<DataStatement>();
    private final List<UpdateListener> listeners = new ArrayList<UpdateListener>();
    private int[] results = new int[0];
    private Exception[] errors = new Exception[0];
    private boolean executed;

    public RedisBatch(RedisSession session, ConnectionProperties properties) {
        this.session = session;
        this.properties = properties;
    }

    public void executeUpdate(DataStatement stmt, UpdateListener listener) throws Exception {
        int count = run(stmt.getCommand());
        if (listener != null)
            listener.onUpdate(count);
    }

    public void executeUpdateInContext(DataStatement stmt, UpdateListener listener, ExecutionContext context) throws Exception {
        if (context == null || !context.batch) {
            executeUpdate(stmt, listener);
            return;
        }
        if (executed) {
            statements.clear();
            listeners.clear();
            executed = false;
        }
        statements.add(stmt);
        listeners.add(listener);
    }

    public void executeBatch() throws Exception {
        results = new int[statements.size()];
        errors = new Exception[statements.size()];
        for (int i = 0; i < results.length; i++) {
            try {
                results[i] = run(statements.get(i).getCommand());
                if (listeners.get(i) != null)
                    listeners.get(i).onUpdate(results[i]);
            } catch (Exception ex) {
                results[i] = Statement.EXECUTE_FAILED;
                errors[i] = ex;
            }
        }
        executed = true;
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
        return statements.size();
    }

    /** Runs one statement; the count is the rows inserted or the rows the WHERE clause matched. */
    private int run(SqlCommand cmd) throws Exception {
        TableReader reader = new TableReader(session, new TableContext(null), cmd, null, properties);
        boolean keys = reader.isKeys();
        if (cmd.getStatement() instanceof Insert insert) {
            ExpressionList<?> values = insert.getValues().getExpressions();
            List<?> rows = values.get(0) instanceof ExpressionList ? values : List.of(values);
            for (Object row : rows) {
                Map<String, Object> v = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
                for (int i = 0; i < insert.getColumns().size(); i++)
                    v.put(insert.getColumns().get(i).getColumnName(), reader.eval(((ExpressionList<?>) row).get(i), null));
                String key = text(v.remove("RedisKey"));
                if (!keys) {
                    List<String> args = new ArrayList<String>(List.of(v.size() == 1 && v.containsKey("Value") ? "SET" : "HSET", key));
                    v.forEach((f, x) -> args.addAll(args.get(0).equals("SET") ? Arrays.asList(text(x)) : Arrays.asList(f, text(x))));
                    TableReader.call(session, reader.deadline, args.toArray(new String[0]));
                    continue;
                }
                String type = v.containsKey("ValueType") ? text(v.get("ValueType")) : "string";
                String command = INSERTS.get(type);
                if (command == null)
                    throw Errors.create(new ErrorInfo(Utils.format("The value type '{0}' isn't supported.", type)));
                if (type.equals("zset") || type.equals("hash"))
                    TableReader.call(session, reader.deadline, command, key, text(v.get("ValueIndex")), text(v.get("Value")));
                else
                    TableReader.call(session, reader.deadline, command, key, text(v.get("Value")));
                if (v.get("TTL") != null)
                    expire(reader, key, v.get("TTL"));
            }
            return rows.size();
        }
        Expression where = cmd.getStatement() instanceof Update u ? u.getWhere() : ((Delete) cmd.getStatement()).getWhere();
        List<Object[]> rows = reader.read(where);
        Map<String, Object> set = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
        if (cmd.getStatement() instanceof Update update) {
            for (UpdateSet s : update.getUpdateSets())
                for (int i = 0; i < s.getColumns().size(); i++)
                    set.put(s.getColumns().get(i).getColumnName(), reader.eval(s.getValues().get(i), null));
        }
        // a DELETE from Keys whose WHERE names Value or ValueIndex removes elements, not keys
        boolean element = where != null && where.toString().matches("(?is).*\\bValue(Index)?\\b.*");
        for (Object[] row : rows) {
            String key = (String) row[0];
            if (!keys) {
                if (set.isEmpty()) {
                    TableReader.call(session, reader.deadline, "DEL", key);
                    continue;
                }
                if ("string".equals(Utils.toText(TableReader.call(session, reader.deadline, "TYPE", key).get(0)))) {
                    TableReader.call(session, reader.deadline, "SET", key, text(set.get("Value")), "KEEPTTL");
                    continue;
                }
                List<String> args = new ArrayList<String>(List.of("HSET", key));
                set.forEach((f, x) -> args.addAll(Arrays.asList(f, text(x))));
                TableReader.call(session, reader.deadline, args.toArray(new String[0]));
            } else if (cmd.getStatement() instanceof Update)
                updateElement(reader, row, set);
            else
                deleteElement(reader, row, element);
        }
        return rows.size();
    }

    private void updateElement(TableReader reader, Object[] row, Map<String, Object> set) throws Exception {
        String key = (String) row[0], type = (String) row[1], index = text(row[2]), value = text(row[3]);
        String newIndex = set.containsKey("ValueIndex") ? text(set.get("ValueIndex")) : index;
        String newValue = set.containsKey("Value") ? text(set.get("Value")) : value;
        long d = reader.deadline;
        switch (type) {
        case "string" -> TableReader.call(session, d, "SET", key, newValue, "KEEPTTL");
        case "list" -> TableReader.call(session, d, "LSET", key, index, newValue);
        case "set" -> {
            TableReader.call(session, d, "SREM", key, value);
            TableReader.call(session, d, "SADD", key, newValue);
        }
        case "zset" -> {
            TableReader.call(session, d, "ZREM", key, value);
            TableReader.call(session, d, "ZADD", key, newIndex, newValue);
        }
        case "hash" -> {
            TableReader.call(session, d, "HDEL", key, index);
            TableReader.call(session, d, "HSET", key, newIndex, newValue);
        }
        }
        if (set.containsKey("TTL"))
            expire(reader, key, set.get("TTL"));
    }

    private void deleteElement(TableReader reader, Object[] row, boolean element) throws Exception {
        String key = (String) row[0], type = (String) row[1];
        String command = !element ? "DEL" : type.equals("list") ? "LREM" : type.equals("set") ? "SREM" : type.equals("zset") ? "ZREM" : type.equals("hash") ? "HDEL" : "DEL";
        if (command.equals("DEL"))
            TableReader.call(session, reader.deadline, "DEL", key);
        else if (command.equals("LREM"))
            TableReader.call(session, reader.deadline, "LREM", key, "1", text(row[3]));
        else
            TableReader.call(session, reader.deadline, command, key, text(command.equals("HDEL") ? row[2] : row[3]));
    }

    private void expire(TableReader reader, String key, Object ttl) throws Exception {
        long seconds = Long.parseLong(text(ttl));
        if (seconds < 0)
            TableReader.call(session, reader.deadline, "PERSIST", key);
        else
            TableReader.call(session, reader.deadline, "EXPIRE", key, String.valueOf(seconds));
    }

    private static String text(Object value) {
        return Utils.toText(value);
    }
}
