package t3.sqlnosql;

import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Helpers for SQL object names.
 */
public final class SqlNames {

    private SqlNames() {
    }

    /**
     * The parts that are set, joined by dots: ("db", "dbo") gives "db.dbo", (null, "public") gives
     * "public".
     */
    public static String qualifier(String database, String schema) {
        return Stream.of(database, schema).filter(Objects::nonNull).collect(Collectors.joining("."));
    }

}
