/*
 * Forwards every ParameterMetaData method to the wrapped instance through methods generated by
 * Lombok's @Delegate.
 */
package core;

import java.sql.ParameterMetaData;
import lombok.experimental.Delegate;

public class ParameterMetaDataWrapper implements ParameterMetaData {
    @Delegate private final ParameterMetaData target;
    public ParameterMetaDataWrapper(ParameterMetaData target) { this.target = target; }
}
