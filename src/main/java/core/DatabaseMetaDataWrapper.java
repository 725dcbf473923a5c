/*
 * Forwards every DatabaseMetaData method to the wrapped target.
 */
package core;

import java.sql.DatabaseMetaData;
import lombok.experimental.Delegate;

public class DatabaseMetaDataWrapper implements DatabaseMetaData {
    @Delegate private final DatabaseMetaData target;
    public DatabaseMetaDataWrapper(DatabaseMetaData target) { this.target = target; }
}
