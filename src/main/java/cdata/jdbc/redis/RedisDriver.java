/*
 * Provides the JDBC entry point for Redis. Loading the class installs the core factory, sets
 * English localization and registers one shared instance with DriverManager. Static helpers then
 * configure process-wide extensions: the logger, the token store, the OAuth refresher and the
 * worker thread factory. Other helpers report product fields and the property catalog, and use
 * reflection to read details from an error wrapper chained behind a SQLException. registeredDriver
 * is the one piece of state that register, deregister and isRegistered share.
 */
package cdata.jdbc.redis;

import core.PropertyDefaults;
import core.DefaultFactory;
import core.DriverProperty;
import core.OAuthRefresherAdapter;
import core.ProductInfo;
import core.DriverCore;
import core.TokenStoreFactoryAdapter;
import core.LoggerFactoryAdapter;
import core.DriverSettings;
import core.PropertyInfoReader;
import core.DriverBase;
import core.WorkerThreads;
import core.Licensing;
import core.Extensions;
import core.Localization;
import core.PropertyCatalog;

import java.lang.reflect.Method;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ThreadFactory;

public class RedisDriver extends DriverBase implements Driver {
    /**
     * Holds the instance given to DriverManager; null means not registered through this class, and
     * deregister needs this exact reference to remove it.
     */
    private static Driver registeredDriver = null;

    static {
        // Runs before register below, so the factory is already installed when the first
        // RedisDriver is constructed.
        DriverCore.install(new DefaultFactory());

        Localization.setLanguage("en");

        // Any registration failure is swallowed so loading the class never fails; a caller can
        // check isRegistered and call register again to see the SQLException.
        try {
            register();
        } catch (Exception exception) {}
    }

    /**
     * Each instance starts from a new DriverSettings, while the runtime key lives in a static
     * field of DriverSettings and is shared by all of them.
     */
    public RedisDriver() throws SQLException {
        super(new DriverSettings());
    }

    /**
     * A second call while registered does nothing, so at most one instance registered through this
     * method sits in DriverManager.
     */
    public static void register() throws SQLException {
        if (!isRegistered()) {
            registeredDriver = new RedisDriver();
            DriverManager.registerDriver(registeredDriver);
        }
    }

    /**
     * The reference is cleared only after DriverManager accepts the deregistration; if that
     * throws, registeredDriver stays set and isRegistered still reports true.
     */
    public static void deregister() throws SQLException {
        if (isRegistered()) {
            DriverManager.deregisterDriver(registeredDriver);
            registeredDriver = null;
        }
    }

    public static boolean isRegistered() {
        return registeredDriver != null;
    }

    /**
     * The key goes into a static field, so it applies to every driver instance in the JVM and
     * takes precedence over the lookup in getRTK.
     */
    public static void setRTK(String rtk) {
        DriverSettings.runtimeKey = rtk;
    }

    /**
     * When no key was set, falls back to Licensing.findRuntimeKey with this driver's class; that
     * result is not stored, so each such call repeats the lookup, and a missing key comes back as
     * an empty string, never null.
     */
    public static String getRTK() throws Exception {
        String rtk = DriverSettings.runtimeKey;
        if (rtk == null) {
            rtk = Licensing.findRuntimeKey(15, new RedisDriver().getClass(), new int[1]);
        }
        return rtk != null ? rtk : "";
    }

    public static boolean checkRTK(String rtk) {
        // Only a result of 0 from validateRuntimeKey counts as valid; every other value yields
        // false.
        if (Licensing.validateRuntimeKey(15, null, rtk) == 0) return true;

        return false;
    }

    /**
     * Null is rejected with IllegalArgumentException before anything changes; otherwise the object
     * is wrapped in an adapter and installed globally, and any failure while doing so is converted
     * by DriverCore.toSQLException.
     */
    public static void setCustomizedLoggerFactory(Object factory) throws SQLException {
        if (factory == null) {
            throw new IllegalArgumentException("Cannot assign null customized logger factory on connection");
        }

        try {
            Extensions.setLoggerFactory(new LoggerFactoryAdapter(factory));
        } catch (Exception exception) {
            throw DriverCore.toSQLException(exception);
        }
    }

    /**
     * Same pattern as setCustomizedLoggerFactory, applied to the token store factory.
     */
    public static void setTokenStoreFactory(Object factory) throws SQLException {
        if (factory == null) {
            throw new IllegalArgumentException("Cannot assign null token store factory on connection");
        }

        try {
            Extensions.setTokenStoreFactory(new TokenStoreFactoryAdapter(factory));
        } catch (Exception exception) {
            throw DriverCore.toSQLException(exception);
        }
    }

    /**
     * Same pattern again, installing the OAuth refresher through its adapter.
     */
    public static void setOAuthTokenRefresh(Object refresher) throws SQLException {
        if (refresher == null) {
            throw new IllegalArgumentException("Cannot assign null OAuth refresher on connection");
        }

        try {
            Extensions.setOAuthRefresher(new OAuthRefresherAdapter(refresher));
        } catch (Exception exception) {
            throw DriverCore.toSQLException(exception);
        }
    }

    public static void setThreadFactory(ThreadFactory factory) {
        // Replaces the factory on the shared WorkerThreads instance, so it affects the whole
        // process; null is passed on unchecked.
        WorkerThreads.shared.setThreadFactory(factory);
    }

	public java.sql.Connection connect(String url) throws SQLException {
		// Uses an empty Properties object, which leaves the URL as the only source of settings
		// supplied by the caller.
		return connect(url, new Properties());
    }

    public static Hashtable getInformation(String productKind) {
        // A new table is built on every call. Hashtable.put throws NullPointerException on a null
        // value, so each ProductInfo field read here must be non-null.
        Hashtable info = new Hashtable();
        info.put("Product", ProductInfo.get("Product"));
        info.put("Version", ProductInfo.get("Version"));
        info.put("Datasource", ProductInfo.get("Datasource"));
        info.put("NodeId", ProductInfo.get("NodeId"));
        info.put("HelpURL", ProductInfo.get("HelpURL"));
        info.put("SKU", ProductInfo.get("SKU"));
        info.put("Location", ProductInfo.get("Location"));
        info.put("Environment", ProductInfo.get("Environment"));
        info.put("EnterpriseHubVersion", ProductInfo.get("EnterpriseHubVersion"));
        info.put("AppCfg", ProductInfo.get("AppCfg"));
        info.put("MarketingCategory", ProductInfo.get("MarketingCategory"));
        info.put("RealDB", ProductInfo.get("RealDB"));

        // Only "sync" (case-insensitive) adds the preferred cache option default and the two
        // data-sync fields.
        if ("sync".equalsIgnoreCase(productKind)) {
            info.put(DriverProperty.PreferredCacheOptions.toString(), PropertyDefaults.instance.get(DriverProperty.PreferredCacheOptions));
            info.put("DataSyncVersion", ProductInfo.get("DataSyncVersion"));
            info.put("DataSyncCategory", ProductInfo.get("DataSyncCategory"));
        }

        // For example, "Sync" matches here and takes the empty branch, so the result has the
        // data-sync fields but no License; "cloudhub" also skips License, while a null productKind
        // fails every test and does get License.
        if ("cloudhub".equalsIgnoreCase(productKind) | "enterprisehub".equalsIgnoreCase(productKind)
                | "sync".equalsIgnoreCase(productKind)) {
        } else {
            info.put("License", ProductInfo.get("License"));
        }
        return info;
    }
    
    /**
     * Walks the catalog for the URL in order; when detailed is false, only rows the reader marks
     * as basic are kept.
     */
    public static List<String[]> getPropertyInfo(String url, boolean detailed) {
      List<String[]> infoList = new ArrayList<>();
      
      PropertyInfoReader reader = PropertyCatalog.open(url);
      
      while (reader.next()) {
        if (!detailed && !reader.isBasic()) {
          continue;
        }
        
        // Every kept row is copied into a fixed 18-element array from reader columns 0 through 17.
        String[] row = new String[18];
        
        for (int i = 0; i < row.length; i++) {
          row[i] = reader.getColumn(i);
        }
        
        infoList.add(row);
      }
      
      return infoList;
    }

    /**
     * Looks up a public method named methodName, taking one paramType argument, on the runtime
     * class of the next chained exception, and invokes it. Returns failure when there is no next
     * exception or no such method. An exception thrown by the invocation itself becomes a
     * RuntimeException. The unchecked cast relies on the caller's T, so a return type that does
     * not match shows up as a ClassCastException at the caller.
     */
    private static <T> T invokeErrorMethod(SQLException base, T failure, String methodName, Class paramType, Object paramValue) {
        SQLException wRef = base.getNextException();

        if (wRef == null) return failure;

        Method method = null;

        try {
            // getMethod also searches inherited public methods, so the wrapper's runtime class
            // alone decides which lookups succeed.
            method = wRef.getClass().getMethod(methodName, paramType);
        } catch (SecurityException ex) {
            return failure;
        } catch (NoSuchMethodException ex) {
            return failure;
        }

        try {
            // Return value type comes from static type defined by the caller
            return (T) method.invoke(wRef, paramValue);
        } 
        catch (Exception ex) {
            throw new RuntimeException("Unable to read information from error wrapper", ex);
        }
    }

    public static boolean containsErrorSource(SQLException base, String source) {
        // Yields false when there is no wrapper or it has no containsErrorSource(String).
        return invokeErrorMethod(base, false, "containsErrorSource", String.class, source);
    }

    public static int getErrorCodeFromSource(SQLException base, String source) {
        // Yields -1 when there is no wrapper or no matching method.
        return invokeErrorMethod(base, -1, "getErrorCodeFromSource", String.class, source);
    }

    public static boolean containsErrorCode(SQLException base, int errorCode) {
        // Integer.TYPE matches a method declared with a primitive int; invoke unboxes the
        // autoboxed errorCode.
        return invokeErrorMethod(base, false, "containsErrorCode", Integer.TYPE, errorCode);
    }

    public static String findErrorProperty(SQLException base, String propertyName) {
        // Yields null when there is no wrapper or no findErrorProperty(String).
        return invokeErrorMethod(base, null, "findErrorProperty", String.class, propertyName);
    }

    public static void visitError(SQLException base, Object visitor) {
        // The return value is dropped; with no wrapper or no visit(Object) method, the call does
        // nothing.
        invokeErrorMethod(base, null, "visit", Object.class, visitor);
    }

    public static String formatErrorRecords(SQLException base) {
        // Uses the same lookup as invokeErrorMethod but for the no-argument formatErrorRecords;
        // yields null when there is no wrapper or method, and wraps invocation failures in a
        // RuntimeException.
        SQLException wRef = base.getNextException();

        if (wRef == null) return null;

        Method method = null;

        try {
            method = wRef.getClass().getMethod("formatErrorRecords");
        } catch (SecurityException ex) {
            return null;
        } catch (NoSuchMethodException ex) {
            return null;
        }

        try {
            return (String) method.invoke(wRef);
        }
        catch (Exception ex) {
            throw new RuntimeException("Unable to read information from error wrapper", ex);
        }
    }
}
