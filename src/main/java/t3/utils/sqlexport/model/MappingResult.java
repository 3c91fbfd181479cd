/*
 * Holds the SQL values one field mapping gives for a row: none from empty, or exactly one from of,
 * each in a list that can't be changed.
 */
package t3.utils.sqlexport.model;

import java.util.List;

/**
 * The values a field mapping gives for one row.
 */
public class MappingResult {
    private final List<SqlValue> values;

    private MappingResult(List<SqlValue> values) {
        this.values = values;
    }

    public static MappingResult empty() {
        return new MappingResult(List.of());
    }

    public static MappingResult of(SqlValue value) {
        return new MappingResult(List.of(value));
    }

    public List<SqlValue> getValues() {
        return values;
    }
}
