/*
 * Answers a single-table SELECT against Redis. execute first rejects clauses it cannot serve. read
 * then picks the keys: either the one key named by a RedisKey equality, or every key matching the
 * table's pattern from a scan. readRows fetches each key's type and contents into rows, and read
 * keeps those that pass the WHERE condition. execute then projects the select list over the rows
 * and caps them at the row limit. read stores the table's columns in the shared TableContext,
 * which Eval and the projection rely on, so read must run first. Every Redis command goes through
 * call, which enforces one deadline for the whole query.
 */
package PelveBex;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.sf.jsqlparser.expression.*;
import net.sf.jsqlparser.expression.operators.conditional.*;
import net.sf.jsqlparser.expression.operators.relational.*;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;

/** Reads a table's rows: Keys gives one row per value element, other tables one row per key. */
public class TableReader {
    /**
     * Gives the read command for each key type. The key is inserted after the command name, so a
     * list becomes LRANGE key 0 -1. Types missing from this map are skipped.
     */
    private static final Map<String, List<String>> READS = Map.of("string", List.of("GET"), "list", List.of("LRANGE", "0", "-1"), "set",
            List.of("SMEMBERS"), "zset", List.of("ZRANGE", "0", "-1", "WITHSCORES"), "hash", List.of("HGETALL"));

    final RedisSession session;
    final TableContext context;
    final SqlCommand query;
    final ExecutionContext ctx;
    final long deadline;

    public TableReader(RedisSession session, TableContext context, SqlCommand query, ExecutionContext ctx, ConnectionProperties properties) {
        this.session = session;
        this.context = context;
        this.query = query;
        this.ctx = ctx;
        int timeout = session.getSettings().queryTimeout;
        // queryTimeout is in milliseconds, so 5000 sets the deadline five seconds after
        // construction; 0 or less leaves -1, which call treats as no limit.
        deadline = timeout > 0 ? System.currentTimeMillis() + timeout : -1;
    }

    public RowReader execute() throws Exception {
        PlainSelect select = (PlainSelect) query.getStatement();
        Object[] used = { select.getOrderByElements(), select.getDistinct(), select.getLimit(), select.getOffset(), select.getTop(), select.getGroupBy(), select.getHaving(), select.getJoins() };
        // The clause objects and the names in the error line up by position, so the first clause
        // present is the one reported.
        for (int i = 0; i < used.length; i++) {
            if (used[i] != null)
                throw sqlError("The clause '{0}' isn't supported.", new String[] { "ORDER BY", "DISTINCT", "LIMIT", "OFFSET", "TOP", "GROUP BY", "HAVING", "JOIN" }[i]);
        }
        List<Object[]> rows = read(select.getWhere(), session.getReadNode());
        List<ColumnInfo> columns = new ArrayList<>();
        List<Expression> values = new ArrayList<>();
        for (SelectItem<?> item : select.getSelectItems()) {
            Expression e = item.getExpression();
            // * adds every table column in table order, with a Column expression for each, so
            // those values go through the same evaluation path.
            if (e instanceof AllColumns) {
                columns.addAll(List.of(context.columns));
                for (ColumnInfo c : context.columns)
                    values.add(new Column(c.name));
                continue;
            }
            // A bare column without an alias keeps the table's column description. An alias or any
            // other expression gets a new VARCHAR column named by the alias or by the expression's
            // text, so SELECT Value AS v yields a column named v.
            int i = e instanceof Column c ? indexOf(context.columns, c.getColumnName()) : -1;
            columns.add(i >= 0 && item.getAlias() == null ? context.columns[i]
                    : new ColumnInfo(null, null, null, item.getAlias() != null ? item.getAlias().getName() : e.toString(), Types.VARCHAR, "VARCHAR", 2000, true));
            values.add(e);
        }
        List<Object[]> result = new ArrayList<>();
        // Filtering runs before this cap, so all keys are still read. With maxRows 10 and 25
        // matching rows, the first 10 are returned; a missing context, or maxRows of 0 or less,
        // means no cap.
        for (int r = 0; r < rows.size() && (ctx == null || ctx.maxRows <= 0 || r < ctx.maxRows); r++) {
            Object[] row = new Object[values.size()];
            for (int i = 0; i < row.length; i++)
                row[i] = eval(rows.get(r)).v(values.get(i));
            result.add(row);
        }
        return new QueryResult(columns.toArray(new ColumnInfo[0]), result);
    }

    List<Object[]> read(Expression where, RedisNode node) throws Exception {
        String table = context.table != null ? context.table.name : query.getTable().getName();
        context.columns = session.getColumns(table, node);
        // The Keys table covers every key; other tables use the session's key pattern for the
        // table name.
        String pattern = isKeys() ? "*" : session.getKeyPattern(table);
        Object key = keyOf(where);
        // RedisKey = value reads that key alone instead of scanning
        List<String> keys = key == null ? session.scanKeys(node, pattern, -1)
                : Utils.wildcard(pattern, key.toString(), "*", "?") ? List.of(key.toString()) : List.of();
        List<Object[]> rows = new ArrayList<>();
        for (Object[] row : readRows(keys, node)) {
            // The whole WHERE, including the RedisKey condition, is evaluated again on each row.
            if (where == null || eval(row).test(where))
                rows.add(row);
        }
        return rows;
    }

    boolean isKeys() {
        return "Keys".equalsIgnoreCase(query.getTable().getName());
    }

    private Object keyOf(Expression e) throws ProcessingException {
        // Only AND is searched, left side first, so the first RedisKey equality found wins. Under
        // an OR the result is null, and the full pattern is scanned.
        if (e instanceof AndExpression a) {
            Object key = keyOf(a.getLeftExpression());
            return key != null ? key : keyOf(a.getRightExpression());
        }
        // The right side is evaluated without a row, so literals and ? parameters work here; a
        // column on the right is excluded.
        if (e instanceof EqualsTo q && q.getLeftExpression() instanceof Column c && c.getColumnName().equalsIgnoreCase("RedisKey")
                && !(q.getRightExpression() instanceof Column))
            return eval(null).v(q.getRightExpression());
        return null;
    }

    List<Object[]> readRows(List<String> keys, RedisNode node) throws Exception {
        List<Object[]> rows = new ArrayList<>();
        for (String key : keys) {
            // TYPE returns the key's type name, such as hash. A name missing from READS skips the
            // key.
            String type = Utils.toText(call(session, node, deadline, "TYPE", key).get(0));
            List<String> args = new ArrayList<>(READS.getOrDefault(type, List.of()));
            if (args.isEmpty())
                continue;
            args.add(1, key);
            List<Object> v = flat(call(session, node, deadline, args.toArray(new String[0])));
            // ZRANGE WITHSCORES and HGETALL return alternating member/score and field/value items.
            boolean pairs = type.equals("zset") || type.equals("hash");
            if (isKeys()) {
                // TTL is read once per key and repeated on each of that key's rows.
                Object ttl = call(session, node, deadline, "TTL", key).get(0);
                for (int i = 0; i < v.size(); i += pairs ? 2 : 1) {
                    // Keys rows are key, type, index, value, ttl. A list's index is the element's
                    // position. A hash's index is the field, with the next item as the value. A
                    // zset's index is the score, with the member as the value. Sets and strings
                    // have a null index. For example, hash {a: 1} gives [key, hash, a, 1, ttl].
                    Object index = type.equals("list") ? String.valueOf(i) : type.equals("hash") ? v.get(i) : type.equals("zset") ? v.get(i + 1) : null;
                    rows.add(new Object[] { key, type, index, v.get(type.equals("hash") ? i + 1 : i), ttl });
                }
                continue;
            }
            Object[] row = new Object[context.columns.length];
            // Column 0 holds the key; the match below accepts only c > 0, so no field can
            // overwrite it.
            row[0] = key;
            if (type.equals("string"))
                v = Arrays.asList("Value", v.get(0));
            // Fields match columns case-insensitively, and unknown fields are dropped. Lists and
            // sets fail the loop condition and give rows holding only the key. Hash name=Ann with
            // columns RedisKey, name gives [key, Ann].
            for (int i = 0; i + 1 < v.size() && (pairs || type.equals("string")); i += 2) {
                int c = indexOf(context.columns, (String) v.get(i));
                if (c > 0)
                    row[c] = v.get(i + 1);
            }
            rows.add(row);
        }
        return rows;
    }

    /** Nested replies (RESP3 maps, pairs) as one flat list of texts. */
    static List<Object> flat(List<?> reply) {
        // Flattens recursively in order, so [[a, 1], [b, 2]] becomes [a, 1, b, 2]; each leaf is
        // converted with Utils.toText.
        List<Object> out = new ArrayList<>();
        for (Object o : reply) {
            if (o instanceof List<?> l)
                out.addAll(flat(l));
            else
                out.add(Utils.toText(o));
        }
        return out;
    }

    static ArrayList<Object> call(RedisSession session, long deadline, String... args) throws Exception {
        return call(session, session.getDefaultNode(), deadline, args);
    }

    static ArrayList<Object> call(RedisSession session, RedisNode node, long deadline, String... args) throws Exception {
        // The deadline is checked before each command, so a query reading many keys stops between
        // commands with a timeout error.
        if (deadline > 0 && System.currentTimeMillis() > deadline)
            throw Errors.create(new ErrorInfo("The query timed out."));
        return session.run(node, deadline, args);
    }

    static int indexOf(ColumnInfo[] columns, String name) {
        // Case-insensitive, and the first match wins; a null array or an unknown name gives -1.
        for (int i = 0; columns != null && i < columns.length; i++) {
            if (columns[i].name.equalsIgnoreCase(name))
                return i;
        }
        return -1;
    }

    static ProcessingException sqlError(String pattern, Object arg) {
        return Errors.create(new ErrorInfo.Builder().category(ErrorCategory.SQL).message(pattern, new Object[] { arg }).build());
    }

    Eval eval(Object[] row) {
        return new Eval(row, context.columns, query.getParameters());
    }

    /** Values of expressions over one row; conditions give Boolean, and NULL makes them false. */
    record Eval(Object[] row, ColumnInfo[] columns, List<Object> params) {
        boolean test(Expression e) throws ProcessingException {
            // Only Boolean.TRUE passes, so a NULL or non-boolean result counts as false.
            return Boolean.TRUE.equals(v(e));
        }

        Object v(Expression e) throws ProcessingException {
            if (e instanceof AndExpression a)
                return test(a.getLeftExpression()) && test(a.getRightExpression());
            if (e instanceof OrExpression o)
                return test(o.getLeftExpression()) || test(o.getRightExpression());
            if (e instanceof NotExpression n)
                return !test(n.getExpression());
            if (e instanceof ParenthesedExpressionList<?> p && p.size() == 1)
                return v(p.get(0));
            if (e instanceof ComparisonOperator c) {
                Integer r = compare(v(c.getLeftExpression()), v(c.getRightExpression()));
                // A NULL operand makes compare return null, which makes the comparison false; the
                // default branch serves >=.
                return r != null && switch (c.getStringExpression()) {
                case "=" -> r == 0;
                case "<>", "!=" -> r != 0;
                case "<" -> r < 0;
                case "<=" -> r <= 0;
                case ">" -> r > 0;
                default -> r >= 0;
                };
            }
            if (e instanceof LikeExpression l) {
                Object x = v(l.getLeftExpression()), p = v(l.getRightExpression());
                // % and _ are the LIKE wildcards; a NULL operand gives false for both LIKE and NOT
                // LIKE.
                return x != null && p != null && Utils.wildcard(p.toString(), x.toString(), "%", "_") != l.isNot();
            }
            if (e instanceof InExpression in) {
                Object x = v(in.getLeftExpression());
                boolean found = false;
                for (Expression y : (ExpressionList<?>) in.getRightExpression())
                    found |= Integer.valueOf(0).equals(compare(x, v(y)));
                // A NULL left side gives false for both IN and NOT IN.
                return x != null && found != in.isNot();
            }
            if (e instanceof IsNullExpression n)
                return (v(n.getLeftExpression()) == null) != n.isNot();
            if (e instanceof Column c) {
                int i = indexOf(columns, c.getColumnName());
                // row is null only when keyOf evaluates an expression, so a column met there is
                // reported as not found.
                if (i < 0 || row == null)
                    throw sqlError("Column '{0}' not found.", c.getColumnName());
                return row[i];
            }
            if (e instanceof JdbcParameter j)
                return params.get(j.getIndex() - 1);
            if (e instanceof StringValue s)
                return s.getValue();
            if (e instanceof LongValue l)
                return l.getValue();
            if (e instanceof DoubleValue d)
                return d.getValue();
            if (e instanceof BooleanValue b)
                return b.getValue();
            if (e instanceof NullValue)
                return null;
            if (e instanceof SignedExpression s && s.getSign() == '-')
                return v(s.getExpression()) instanceof Long l ? (Object) (-l) : (Object) (-Double.parseDouble(v(s.getExpression()).toString()));
            throw sqlError("The expression '{0}' isn't supported.", e);
        }
    }

    /** Numbers compare as numbers, anything else as text; null when either is NULL. */
    static Integer compare(Object a, Object b) {
        if (a == null || b == null)
            return null;
        // Both values become text. When both parse as numbers they compare numerically, so 10 > 9.
        // Otherwise String.compareTo decides, where "10" < "9" and case matters.
        String x = Utils.toText(a), y = Utils.toText(b);
        try {
            return Double.compare(Double.parseDouble(x), Double.parseDouble(y));
        } catch (NumberFormatException ex) {
            return x.compareTo(y);
        }
    }
}
