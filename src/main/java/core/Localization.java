/*
 * Stores the language for localized text in a static field.
 */
package core;

public final class Localization {
    static String language = "en";
    public static void setLanguage(String lang) { language = lang; }
}
