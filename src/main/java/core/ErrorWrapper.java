/*
 * Turns a driver error into an SQLException whose message and vendor code come from that error. It
 * keeps one Source/Code/Message map for each throwable in the cause chain, outermost first.
 * Lookups return the first matching record and compare text without regard to case.
 * formatErrorRecords prints one line per record.
 */
package core;

import java.sql.SQLException;
import java.util.*;
import java.util.function.Consumer;
import PelveBex.*;

/** Chained behind a driver SQLException: a record per exception of the cause chain; Source is the engine's error category or the class name. */
public class ErrorWrapper extends SQLException {
    private final List<Map<String, String>> records = new ArrayList<>();

    public ErrorWrapper(Throwable error) {
        super(Utils.getMessage(error), null, DriverCore.codeOf(error), error);
        // The error itself is the first record, so findErrorProperty reads the outermost
        // throwable. The loop ends at the first null cause.
        for (Throwable t = error; t != null; t = t.getCause())
            records.add(Map.of("Source", t instanceof ProcessingException ? ((ProcessingException) t).getCategory().name() : t.getClass().getSimpleName(),
                    "Code", "" + DriverCore.codeOf(t), "Message", Utils.getMessage(t)));
    }

    private Optional<Map<String, String>> find(String key, String value) { return records.stream().filter(r -> r.get(key).equalsIgnoreCase(value)).findFirst(); }
    public boolean containsErrorSource(String source) { return find("Source", source).isPresent(); }
    /**
     * Parses the Code text of the first record whose source matches, and returns -1 when no record
     * has that source.
     */
    public int getErrorCodeFromSource(String source) { return find("Source", source).map(r -> Integer.parseInt(r.get("Code"))).orElse(-1); }
    /**
     * Codes are compared as text, so 42 matches a record whose Code is "42".
     */
    public boolean containsErrorCode(int code) { return find("Code", "" + code).isPresent(); }
    public String findErrorProperty(String name) { return records.get(0).get(name); }
    /** visitor: a java.util.function.Consumer of each record's Map. */
    @SuppressWarnings("unchecked")
    public void visit(Object visitor) { records.forEach((Consumer<Map<String, String>>) visitor); }

    public String formatErrorRecords() {
        StringBuilder sb = new StringBuilder();
        records.forEach(r -> sb.append(r.get("Source") + " [" + r.get("Code") + "]: " + r.get("Message") + "\n"));
        return sb.toString();
    }
}
