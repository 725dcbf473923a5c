package PelveBex;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import net.sf.jsqlparser.expression.BooleanValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.ComparisonOperator;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;

/**
 * Reads a table's rows that pass a WHERE clause: Keys gives one row per value element
 * (RedisKey, ValueType, ValueIndex, Value, TTL), any other table one row per key of its pattern.
 */
public class TableReader {
    final RedisSession session;
    final TableContext context;
    final SqlCommand query;
    final ExecutionContext thd;
    final long deadline;

    public TableReader(RedisSession session, TableContext context, SqlCommand query, ExecutionContext thd, ConnectionProperties properties) {
        this.session = session;
        this.context = context;
        this.query = query;
        this.thd = thd;
        int timeout = session.getSettings().queryTimeout;
        deadline = timeout > 0 ? System.currentTimeMillis() + timeout : -1;
    }

    public RowReader execute() throws Exception {
        PlainSelect select = (PlainSelect) query.getStatement();
        List<Object[]> rows = read(select.getWhere());
        List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
        List<Expression> values = new ArrayList<Expression>();
        for (SelectItem<?> item : select.getSelectItems()) {
            Expression e = item.getExpression();
            for (ColumnInfo c : e instanceof AllColumns ? context.columns : new ColumnInfo[0]) {
                columns.add(c);
                values.add(new Column(c.name));
            }
            if (e instanceof AllColumns)
                continue;
            int i = e instanceof Column c ? indexOf(context.columns, c.getColumnName()) : -1;
            columns.add(i >= 0 && item.getAlias() == null ? context.columns[i]
                    : new ColumnInfo(null, null, null, item.getAlias() != null ? item.getAlias().getName() : e.toString(), Types.VARCHAR, "VARCHAR", 2000, true, false));
            values.add(e);
        }
        List<Object[]> result = new ArrayList<Object[]>();
        for (int r = 0; r < rows.size() && (thd == null || thd.maxRows <= 0 || r < thd.maxRows); r++) {
            Object[] row = new Object[values.size()];
            for (int i = 0; i < row.length; i++)
                row[i] = eval(values.get(i), rows.get(r));
            result.add(row);
        }
        return new QueryResult(columns.toArray(new ColumnInfo[0]), result);
    }

    /** The rows that pass the condition, with every column of the table (context.columns). */
    List<Object[]> read(Expression where) throws Exception {
        String table = context.table != null ? context.table.name : query.getTable().getName();
        context.columns = session.getColumns(table);
        String pattern = isKeys() ? "*" : session.getKeyPattern(table);
        Object key = keyOf(where);
        // RedisKey = value reads that key alone instead of scanning
        List<String> keys = key == null ? session.scanKeys(pattern, -1)
                : Utils.matches(pattern, key.toString()) ? List.of(key.toString()) : List.of();
        List<Object[]> rows = new ArrayList<Object[]>();
        for (Object[] row : readRows(keys)) {
            if (where == null || Boolean.TRUE.equals(eval(where, row)))
                rows.add(row);
        }
        return rows;
    }

    boolean isKeys() {
        return "Keys".equalsIgnoreCase(query.getTable().getName());
    }

    private Object keyOf(Expression e) throws ProcessingException {
        if (e instanceof AndExpression a) {
            Object key = keyOf(a.getLeftExpression());
            return key != null ? key : keyOf(a.getRightExpression());
        }
        if (e instanceof EqualsTo q && q.getLeftExpression() instanceof Column c && c.getColumnName().equalsIgnoreCase("RedisKey")
                && !(q.getRightExpression() instanceof Column))
            return eval(q.getRightExpression(), null);
        return null;
    }

    /** The rows of these keys, in their order. */
    List<Object[]> readRows(List<String> keys) throws Exception {
        List<Object[]> rows = new ArrayList<Object[]>();
        ColumnInfo[] columns = context.columns;
        for (String key : keys) {
            String type = Utils.toText(call(session, deadline, "TYPE", key).get(0));
            if (type.equals("none"))
                continue;
            if (isKeys()) {
                Object ttl = call(session, deadline, "TTL", key).get(0);
                List<Object> v = type.equals("string") ? call(session, deadline, "GET", key)
                        : type.equals("list") ? call(session, deadline, "LRANGE", key, "0", "-1")
                        : type.equals("set") ? call(session, deadline, "SMEMBERS", key)
                        : type.equals("zset") ? call(session, deadline, "ZRANGE", key, "0", "-1", "WITHSCORES")
                        : type.equals("hash") ? call(session, deadline, "HGETALL", key) : List.of();
                v = flat(v);
                boolean pairs = type.equals("zset") || type.equals("hash");
                for (int i = 0; i < v.size(); i += pairs ? 2 : 1) {
                    Object index = type.equals("list") ? String.valueOf(i) : type.equals("hash") ? v.get(i) : type.equals("zset") ? v.get(i + 1) : null;
                    rows.add(new Object[] { key, type, index, v.get(type.equals("hash") ? i + 1 : i), ttl });
                }
                continue;
            }
            Object[] row = new Object[columns.length];
            row[0] = key;
            List<Object> v = type.equals("hash") ? flat(call(session, deadline, "HGETALL", key))
                    : type.equals("string") ? Arrays.asList("Value", call(session, deadline, "GET", key).get(0)) : List.<Object>of();
            for (int i = 0; i + 1 < v.size(); i += 2) {
                int c = indexOf(columns, (String) v.get(i));
                if (c > 0)
                    row[c] = v.get(i + 1);
            }
            rows.add(row);
        }
        return rows;
    }

    /** Nested replies (RESP3 maps and pairs) as one flat list of texts. */
    static List<Object> flat(List<Object> reply) {
        List<Object> out = new ArrayList<Object>();
        for (Object o : reply) {
            if (o instanceof List<?> l)
                out.addAll(flat(new ArrayList<Object>(l)));
            else
                out.add(Utils.toText(o));
        }
        return out;
    }

    /** Runs one command on the default node, or on the node a redirect names. */
    static ArrayList<Object> call(RedisSession session, long deadline, String... args) throws Exception {
        if (deadline > 0 && System.currentTimeMillis() > deadline)
            throw Errors.create(new ErrorInfo("The query timed out."));
        RedisNode node = session.getDefaultNode();
        for (int i = 0;; i++) {
            RedisCommand command = new RedisCommand(args);
            command.deadline = deadline;
            RedisRequest request = new RedisRequest(command, node);
            try {
                synchronized (node) {
                    return request.readResponse(request.send());
                }
            } catch (ProcessingException ex) {
                if (i > 0 || RedirectHelper.getRedirect(ex) == null)
                    throw ex;
                node = session.getNodeForAddress(RedirectHelper.getRedirectAddress(ex));
            }
        }
    }

    static int indexOf(ColumnInfo[] columns, String name) {
        for (int i = 0; columns != null && i < columns.length; i++) {
            if (columns[i].name.equalsIgnoreCase(name))
                return i;
        }
        return -1;
    }

    Object eval(Expression e, Object[] row) throws ProcessingException {
        return eval(e, row, context.columns, query.getParameters());
    }

    /** The value of an expression over one row; conditions give Boolean, NULL makes them false. */
    static Object eval(Expression e, Object[] row, ColumnInfo[] columns, List<Object> params) throws ProcessingException {
        if (e instanceof AndExpression a)
            return test(a.getLeftExpression(), row, columns, params) && test(a.getRightExpression(), row, columns, params);
        if (e instanceof OrExpression o)
            return test(o.getLeftExpression(), row, columns, params) || test(o.getRightExpression(), row, columns, params);
        if (e instanceof NotExpression n)
            return !test(n.getExpression(), row, columns, params);
        if (e instanceof ParenthesedExpressionList<?> p && p.size() == 1)
            return eval(p.get(0), row, columns, params);
        if (e instanceof ComparisonOperator c) {
            Integer r = compare(eval(c.getLeftExpression(), row, columns, params), eval(c.getRightExpression(), row, columns, params));
            if (r == null)
                return false;
            switch (c.getStringExpression()) {
            case "=": return r == 0;
            case "<>": case "!=": return r != 0;
            case "<": return r < 0;
            case "<=": return r <= 0;
            case ">": return r > 0;
            default: return r >= 0;
            }
        }
        if (e instanceof LikeExpression l) {
            Object v = eval(l.getLeftExpression(), row, columns, params), p = eval(l.getRightExpression(), row, columns, params);
            return v != null && p != null && like(v.toString(), p.toString()) != l.isNot();
        }
        if (e instanceof InExpression in) {
            Object v = eval(in.getLeftExpression(), row, columns, params);
            boolean found = false;
            for (Expression x : (ExpressionList<?>) in.getRightExpression())
                found |= Integer.valueOf(0).equals(compare(v, eval(x, row, columns, params)));
            return v != null && found != in.isNot();
        }
        if (e instanceof IsNullExpression n)
            return (eval(n.getLeftExpression(), row, columns, params) == null) != n.isNot();
        if (e instanceof Column c) {
            int i = indexOf(columns, c.getColumnName());
            if (i < 0 || row == null)
                throw Errors.create(new ErrorInfo.Builder().category(ErrorCategory.SQL).message("Column '{0}' not found.", new Object[] { c.getColumnName() }).build());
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
        if (e instanceof SignedExpression s && s.getSign() == '-') {
            Object v = eval(s.getExpression(), row, columns, params);
            return v instanceof Long l ? (Object) (-l) : (Object) (-Double.parseDouble(v.toString()));
        }
        throw Errors.create(new ErrorInfo.Builder().category(ErrorCategory.SQL).message("The expression '{0}' isn't supported.", new Object[] { e }).build());
    }

    private static boolean test(Expression e, Object[] row, ColumnInfo[] columns, List<Object> params) throws ProcessingException {
        return Boolean.TRUE.equals(eval(e, row, columns, params));
    }

    /** Numbers compare as numbers, anything else as text; null when either is NULL. */
    static Integer compare(Object a, Object b) {
        if (a == null || b == null)
            return null;
        String x = Utils.toText(a), y = Utils.toText(b);
        try {
            return Double.compare(Double.parseDouble(x), Double.parseDouble(y));
        } catch (NumberFormatException ex) {
            return x.compareTo(y);
        }
    }

    private static boolean like(String value, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char ch : pattern.toCharArray())
            regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
    }
}
