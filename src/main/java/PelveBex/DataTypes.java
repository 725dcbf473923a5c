package PelveBex;

import java.sql.Types;
import java.util.Map;

/**
 * Data type names as they appear in properties and schema files.
 */
public final class DataTypes {
    private static final Map<String, Integer> TYPES = Map.ofEntries(Map.entry("string", Types.VARCHAR),
            Map.entry("varchar", Types.VARCHAR), Map.entry("int", Types.INTEGER), Map.entry("integer", Types.INTEGER),
            Map.entry("long", Types.BIGINT), Map.entry("bigint", Types.BIGINT), Map.entry("double", Types.DOUBLE),
            Map.entry("float", Types.DOUBLE), Map.entry("decimal", Types.DECIMAL), Map.entry("bool", Types.BOOLEAN),
            Map.entry("boolean", Types.BOOLEAN), Map.entry("date", Types.DATE), Map.entry("time", Types.TIME),
            Map.entry("datetime", Types.TIMESTAMP), Map.entry("timestamp", Types.TIMESTAMP));

    private DataTypes() {
    }

    /** The java.sql.Types value of a type name. */
    public static int parseType(String name) throws ProcessingException {
        Integer type = TYPES.get(name.trim().toLowerCase());
        if (type == null)
            throw Errors.create(new ErrorInfo(Utils.format("Unknown data type '{0}'.", name)));
        return type;
    }
}
