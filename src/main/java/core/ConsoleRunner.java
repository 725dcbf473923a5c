/*
 * Opens one connection and one statement for the console option's value. It then executes each
 * input line as SQL until the reader ends, printing tab-separated rows or an update count.
 */
package core;

import java.io.BufferedReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

/** Runs SQL statements, one a line, read from the input; prints rows and update counts. */
public class ConsoleRunner {
    /**
     * Must be set with setInput before run, which reads from it until readLine returns null.
     */
    private BufferedReader in;

    public void setInput(Reader reader) {
        in = new BufferedReader(reader);
    }

    public void run(CommandLine cl) throws Exception {
        // The console value is appended to "jdbc:redis:", so it must be the part of the URL that
        // follows that prefix.
        try (Connection conn = DriverManager.getConnection("jdbc:redis:" + cl.getValue(CommandLineParser.CONSOLE));
             Statement st = conn.createStatement()) {
            for (String line; (line = in.readLine()) != null; ) {
                // Trims the line and drops one trailing semicolon, so "SELECT 1;" becomes "SELECT
                // 1". Blank lines are skipped.
                String sql = line.trim().replaceAll(";$", "");
                if (sql.isEmpty()) continue;
                // A failing statement prints its message, and the loop moves on to the next line.
                try {
                    if (st.execute(sql)) print(st.getResultSet());
                    else System.out.println(st.getUpdateCount() + " row(s) affected");
                } catch (Exception ex) {
                    System.out.println("Error: " + ex.getMessage());
                }
            }
        }
    }

    private static void print(ResultSet rs) throws Exception {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount(), rows = 0;
        String[] cells = new String[n];
        // Column labels are printed first as a header. The same array is then reused for each row.
        for (int i = 0; i < n; i++) cells[i] = md.getColumnLabel(i + 1);
        System.out.println(String.join("\t", cells));
        for (; rs.next(); rows++) {
            for (int i = 0; i < n; i++) cells[i] = rs.getString(i + 1);
            System.out.println(String.join("\t", cells));
        }
        System.out.println("(" + rows + " row(s))");
        rs.close();
    }
}
