package PelveBex;

/**
 * Reads cluster redirects ("MOVED 3999 127.0.0.1:6381", "ASK 3999 127.0.0.1:6381") from error replies.
 */
final class RedirectHelper {
    static String getRedirect(ProcessingException ex) {
        String m = Utils.nullToEmpty(ex.getMessage());
        return m.startsWith("MOVED ") ? "MOVED" : m.startsWith("ASK ") ? "ASK" : null;
    }

    static String getRedirectAddress(ProcessingException ex) {
        String[] p = ex.getMessage().split(" ");
        return p[p.length - 1];
    }
}
