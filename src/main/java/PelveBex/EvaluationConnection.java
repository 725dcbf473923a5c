/*
 * evaluateStatement hands procedure calls to evaluateCommand; otherwise it evaluates each select
 * item once through TableReader.Eval and types the column from the Java class of the value.
 * evaluateCommand accepts only Flush: it sends FLUSHDB, sends PING to each node of the session,
 * then closes the connection.
 */
package PelveBex;

import java.sql.JDBCType;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;

/** The QueryEvaluation connection: SELECT without FROM gives one row; EXEC Flush runs FLUSHDB. */
class EvaluationConnection extends RedisConnection {
    EvaluationConnection() {
        super(null);
    }

    @Override
    public QueryResult evaluateStatement(DataStatement stmt) throws Exception {
        SqlCommand cmd = stmt.getCommand();
        if (cmd.isCommand())
            return evaluateCommand(cmd);
        List<ColumnInfo> columns = new ArrayList<>();
        List<Object> row = new ArrayList<>();
        for (SelectItem<?> item : ((PlainSelect) cmd.getStatement()).getSelectItems()) {
            Object v = new TableReader.Eval(null, null, cmd.getParameters()).v(item.getExpression());
            // Long gives BIGINT, Double DOUBLE, Boolean BOOLEAN; any other value, null included,
            // gives VARCHAR.
            int type = v instanceof Long ? Types.BIGINT : v instanceof Double ? Types.DOUBLE : v instanceof Boolean ? Types.BOOLEAN : Types.VARCHAR;
            // Without an alias the expression's own text becomes the column name.
            String name = item.getAlias() != null ? item.getAlias().getName() : item.getExpression().toString();
            // Every column gets size 2000 and is marked nullable.
            columns.add(new ColumnInfo(null, null, null, name, type, JDBCType.valueOf(type).getName(), 2000, true));
            row.add(v);
        }
        // The result always has exactly one row.
        return new QueryResult(columns.toArray(new ColumnInfo[0]), List.<Object[]>of(row.toArray()));
    }

    @Override
    public QueryResult evaluateCommand(SqlCommand cmd) throws Exception {
        String name = cmd.getProcedureName();
        // Only the part after the last dot counts, case-insensitively, so "db.Flush" and "FLUSH"
        // both match.
        if (!"Flush".equalsIgnoreCase(name.substring(name.lastIndexOf('.') + 1)))
            throw TableReader.sqlError("The procedure '{0}' doesn't exist.", name);
        try {
            executeCommand("FLUSHDB");
            var s = getSession();
            for (String n : s.getNodeNames()) // waits out its FLUSHDB
                s.run(s.getNode(n), -1, "PING");
        } finally {
            // The connection is closed even when FLUSHDB or a PING fails.
            close();
        }
        // Success returns no columns and no rows.
        return new QueryResult(new ColumnInfo[0], new ArrayList<>());
    }
}
