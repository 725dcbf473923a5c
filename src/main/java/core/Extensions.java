/*
 * Holds the process-wide extension adapters in static fields filled by the setters; log forwards
 * to the logger factory.
 */
package core;

public final class Extensions {
    private static LoggerFactoryAdapter loggerFactory;
    public static TokenStoreFactoryAdapter tokenStoreFactory;
    public static OAuthRefresherAdapter oauthRefresher;

    public static void setLoggerFactory(LoggerFactoryAdapter factory) { loggerFactory = factory; }
    public static void setTokenStoreFactory(TokenStoreFactoryAdapter factory) { tokenStoreFactory = factory; }
    public static void setOAuthRefresher(OAuthRefresherAdapter refresher) { oauthRefresher = refresher; }

    public static void log(int level, String category, String message) {
        // Logging does nothing until a logger factory has been set.
        if (loggerFactory != null)
            loggerFactory.log(level, category, message);
    }
}
