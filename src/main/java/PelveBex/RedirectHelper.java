package PelveBex;

/** Reads "MOVED 3999 host:port" and "ASK 3999 host:port" errors. */
final class RedirectHelper {
    static String getRedirect(ProcessingException ex) {
        String kind = String.valueOf(ex.getMessage()).split(" ")[0];
        return kind.equals("MOVED") || kind.equals("ASK") ? kind : null;
    }

    static String getRedirectAddress(ProcessingException ex) {
        return ex.getMessage().replaceFirst(".* ", "");
    }
}
