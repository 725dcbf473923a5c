/*
 * Static link between the JDBC classes and the data layer. It holds the installed DefaultFactory,
 * runs data calls while turning any exception into SQLException, and builds proxies for
 * unsupported interfaces.
 */
package core;

import java.lang.reflect.Proxy;
import java.sql.*;
import PelveBex.*;

public final class DriverCore {
    static DefaultFactory factory;

    public static void install(DefaultFactory f) { factory = f; }

    public static SQLException toSQLException(Exception e) {
        // A null or an SQLException passes through unchanged. Anything else is wrapped with its
        // message, a code from codeOf and the original as cause, with an ErrorWrapper chained as
        // the next exception.
        if (e == null || e instanceof SQLException)
            return (SQLException) e;
        SQLException ex = new SQLException(Utils.getMessage(e), null, codeOf(e), e);
        ex.setNextException(new ErrorWrapper(e));
        return ex;
    }

    static int codeOf(Throwable t) {
        return t instanceof ProcessingException ? ((ProcessingException) t).getCode() : t instanceof SQLException ? ((SQLException) t).getErrorCode() : 0;
    }

    static <T> T call(java.util.concurrent.Callable<T> work) throws SQLException {
        try {
            return work.call();
        } catch (Exception e) {
            throw toSQLException(e);
        }
    }

    interface Work { void run() throws Exception; }

    static void run(Work work) throws SQLException {
        call(() -> { work.run(); return null; });
    }

    static <T> T unsupported(Class<T> type) {
        // Every method invoked on the proxy throws SQLFeatureNotSupportedException naming that
        // method.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
            throw new SQLFeatureNotSupportedException(m.getName() + " is not supported");
        }));
    }
}
