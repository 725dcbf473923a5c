/*
 * Trims the SQL text, then either recognises a bare procedure call or parses the text with
 * JSqlParser. The parsed statement then reports which table it targets and whether it is a query,
 * an evaluation or an update; a recognised call is a command. Parameter values are held separately
 * and replaced wholesale through setParameters. getParameterCount counts markers straight from the
 * text, so it works for procedure calls as well.
 */
package PelveBex;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.update.Update;

/**
 * One SQL statement, parsed, with the values of its '?' parameters. EXEC name, CALL name and
 * {call name} name a procedure; everything else is parsed as SQL.
 */
public class SqlCommand {
    /**
     * Accepts an optional opening brace, then CALL, EXEC or EXECUTE, then one name made of word
     * characters, dots, square brackets or double quotes. Optional empty parentheses, a closing
     * brace and a semicolon may follow. Arguments inside the parentheses make the match fail, so
     * such text goes to the SQL parser.
     */
    private static final Pattern CALL = Pattern.compile("^\\{?\\s*(?:call|exec|execute)\\s+([\\w.\\[\\]\"]+)\\s*(?:\\(\\s*\\))?\\s*\\}?\\s*;?$", Pattern.CASE_INSENSITIVE);

    private final String text;
    private final Statement statement;
    private final String procedure;
    private List<Object> parameters = new ArrayList<Object>();

    public SqlCommand(String text) throws ProcessingException {
        // Trimming first lets the anchored CALL pattern ignore leading and trailing whitespace.
        this.text = text.trim();
        Matcher call = CALL.matcher(this.text);
        if (call.matches()) {
            // Brackets and quotes are stripped, so {call [dbo]."Flush"()} names the procedure
            // dbo.Flush.
            procedure = call.group(1).replaceAll("[\\[\\]\"]", "");
            statement = null;
            return;
        }
        procedure = null;
        try {
            statement = CCJSqlParserUtil.parse(this.text);
        } catch (Exception ex) {
            throw Errors.create(new ErrorInfo.Builder().category(ErrorCategory.SQL)
                    .message("Malformed SQL statement: {0}", new Object[] { Utils.getMessage(ex).split("\n")[0] }).build());
        }
        if (getTable() != null) // "org:acme" names the table org:acme
            getTable().setName(getTable().getUnquotedName());
    }

    public String getText() {
        return text;
    }

    /** The command is its own query: its table and text. */
    public SqlCommand getQuery() {
        return this;
    }

    public Statement getStatement() {
        return statement;
    }

    public String getProcedureName() {
        return procedure;
    }

    public List<Object> getParameters() {
        return parameters;
    }

    public void setParameters(List<Object> parameters) {
        // The list is stored as given, not copied, so later changes the caller makes to it show
        // here.
        this.parameters = parameters;
    }

    public Table getTable() {
        // A SELECT names a table only when its FROM item is a plain table; a subquery or a missing
        // FROM gives null.
        if (statement instanceof PlainSelect && ((PlainSelect) statement).getFromItem() instanceof Table)
            return (Table) ((PlainSelect) statement).getFromItem();
        if (statement instanceof Insert)
            return ((Insert) statement).getTable();
        if (statement instanceof Update)
            return ((Update) statement).getTable();
        if (statement instanceof Delete)
            return ((Delete) statement).getTable();
        return null;
    }

    public boolean isQuery() {
        // A SELECT with a FROM table is a query and one without, such as SELECT 1, is an
        // evaluation. A procedure call is neither, because its statement is null.
        return statement instanceof PlainSelect && getTable() != null;
    }

    public boolean isEvaluation() {
        return statement instanceof PlainSelect && getTable() == null;
    }

    public boolean isCommand() {
        return procedure != null;
    }

    public boolean isUpdate() {
        return statement instanceof Insert || statement instanceof Update || statement instanceof Delete;
    }

    /** The number of '?' markers outside quoted text. */
    public int getParameterCount() {
        int count = 0;
        char quote = 0;
        for (char c : text.toCharArray()) {
            // Inside quotes, only the same quote character ends the quoted text, so a ? in 'a?' is
            // skipped. A doubled '' closes and reopens the quote, which keeps the count right. For
            // example, a = '?' AND b = ? counts 1.
            if (quote != 0) {
                if (c == quote)
                    quote = 0;
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '?') {
                count++;
            }
        }
        return count;
    }
}
