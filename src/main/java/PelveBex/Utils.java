/*
 * Static string, parsing, splitting, pattern and encoding helpers, none of which keeps state.
 * matches hands its work to wildcard, which builds a Java regex from the pattern and tests the
 * whole value against it. toInt, splitOn, splitOnChar, formatArgs and getErrorMessage are thin
 * forwards to parseInt, split, format and getMessage.
 */
package PelveBex;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class Utils {
    private Utils() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    public static String orDefault(String value, String defaultValue) {
        return isNullOrEmpty(value) ? defaultValue : value;
    }

    public static String trim(String value) {
        return value == null ? null : value.trim();
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean contains(String[] values, String value, boolean ignoreCase) {
        for (String v : values) {
            if (ignoreCase ? value.equalsIgnoreCase(v) : value.equals(v))
                return true;
        }
        return false;
    }

    /** Case-insensitive match in which '*' and '%' stand for any run of characters; a null pattern or value matches nothing. */
    public static boolean matches(String pattern, String value) {
        return pattern != null && value != null && wildcard(pattern, value, "*%", "");
    }

    /**
     * A character of many stands for any run, one of one for any character. With one "?" it is a
     * Redis glob, as SCAN MATCH does: case-sensitive, with [...] sets and \ escapes.
     */
    public static boolean wildcard(String pattern, String value, String many, String one) {
        // Glob mode is chosen only when one is exactly "?". matches passes "", so its patterns
        // never get sets or escapes.
        boolean glob = one.equals("?"), set = false;
        // (?s) lets '.' match line breaks, and the added i makes non-glob patterns
        // case-insensitive.
        String regex = glob ? "(?s)" : "(?si)";
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            // A backslash makes the next character literal. A backslash at the very end has
            // nothing to escape, so it falls through and is quoted as itself.
            if (glob && c == '\\' && i + 1 < pattern.length())
                regex += Pattern.quote("" + pattern.charAt(++i));
            else if ((set ? "]-^" : glob ? many + one + "[" : many + one).indexOf(c) < 0)
                regex += Pattern.quote("" + c);
            else {
                // A set opens on '[' and stays open until ']'. Inside it only ']', '-' and '^' are
                // copied raw, and any other character is quoted. Outside a set, a many character
                // becomes ".*" and a one character becomes ".". Trace: matches("ab*", "ABC")
                // builds (?si)\Qa\E\Qb\E.* and returns true.
                set = c == '[' || set && c != ']';
                regex += set || c == ']' ? "" + c : many.indexOf(c) >= 0 ? ".*" : ".";
            }
        }
        // String.matches must cover the whole value. An unclosed set such as "a[b" gets a closing
        // ']', so the regex still compiles.
        return value.matches(set ? regex + "]" : regex);
    }

    public static int toInt(String value, int defaultValue) {
        return parseInt(value, defaultValue);
    }

    public static int parseInt(String value, int defaultValue) {
        try {
            // Trims first, so " 42 " gives 42. Null, non-numeric or out-of-range text gives
            // defaultValue, because every exception is caught.
            return Integer.parseInt(value.trim());
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    public static String fromInt(int value) {
        return Integer.toString(value);
    }

    public static boolean toBoolean(String value, boolean defaultValue) {
        if (isNullOrEmpty(value))
            return defaultValue;
        // After trimming, only "true", "yes" (in any case) and "1" give true. Other non-empty
        // text, such as "no" or "2", gives false, not the default.
        return value.trim().equalsIgnoreCase("true") || value.trim().equals("1") || value.trim().equalsIgnoreCase("yes");
    }

    public static String[] split(String value, boolean removeEmpty, String separator) {
        List<String> parts = new ArrayList<String>();
        // The separator is quoted, so "." or "|" split literally. Limit -1 keeps trailing empty
        // parts: split("a,,b,", false, ",") gives a, "", b, "", and with removeEmpty true it gives
        // a, b.
        for (String part : value.split(Pattern.quote(separator), -1)) {
            if (!removeEmpty || part.length() > 0)
                parts.add(part);
        }
        return parts.toArray(new String[0]);
    }

    public static String[] splitOn(String value, String separator) {
        return split(value, false, separator);
    }

    public static String[] splitOnChar(String value, char separator) {
        return split(value, false, String.valueOf(separator));
    }

    /**
     * Splits at the first separator only: "a=b=c" gives "a" and "b=c".
     */
    public static String[] splitFirst(String value, String separator) {
        int i = value.indexOf(separator);
        if (i < 0)
            return new String[] { value };
        return new String[] { value.substring(0, i), value.substring(i + separator.length()) };
    }

    public static String normalizeKey(String value) {
        return value == null ? null : value.toUpperCase();
    }

    public static String parseCertStoreType(String value) {
        return isNullOrEmpty(value) ? null : value.trim().toUpperCase();
    }

    /**
     * Puts each argument in place of its {n}; quotes around a placeholder stay as they are.
     */
    public static String format(String pattern, Object... args) {
        String result = pattern;
        // Each argument replaces every occurrence of its placeholder. A null args array leaves the
        // pattern unchanged, and a null argument is written as "null".
        for (int i = 0; args != null && i < args.length; i++)
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        return result;
    }

    public static String formatArgs(String pattern, String[] args) {
        return format(pattern, (Object[]) args);
    }

    public static String getMessage(Throwable ex) {
        // Falls back to the class name when the throwable has no message, so the result is never
        // null.
        return ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName();
    }

    public static String getErrorMessage(Throwable ex) {
        return getMessage(ex);
    }

    /**
     * A reply value as text: bytes are decoded as UTF-8, null stays null.
     */
    public static String toText(Object value) {
        if (value instanceof byte[])
            return new String((byte[]) value, StandardCharsets.UTF_8);
        return value == null ? null : value.toString();
    }

    public static byte[] toBytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] toAsciiBytes(String value) {
        return value.getBytes(StandardCharsets.US_ASCII);
    }

    public static String decode(byte[] bytes, int offset, int length) {
        return new String(bytes, offset, length, StandardCharsets.UTF_8);
    }

    public static String toHex(int value) {
        return Integer.toHexString(value);
    }
}
