package t3.utils.export.f.sqlimport;

import java.util.ArrayList;
import java.util.List;

import t3.sqlnosql.JdbcSessions.Column;

/**
 * The field table of a source table's schema: every column, with the names, types and choices of
 * an earlier mapping kept for the columns it had.
 */
class AnalysisOptions {

    private final List<FieldRow> rows = new ArrayList<>();

    static AnalysisOptions forResult(List<Column> columns) {
        AnalysisOptions options = new AnalysisOptions();
        for (Column column : columns) {
            options.rows.add(new FieldEntry(column.name(), column.type(), column.name(), FieldRow.typeFor(column.type())));
        }
        return options;
    }

    static AnalysisOptions forResult(List<Column> columns, List<FieldMapper> previous) {
        AnalysisOptions options = forResult(columns);
        for (FieldRow row : options.rows) {
            row.included = false;
            for (FieldMapper field : previous) {
                if (field.getColumn().equals(row.column)) {
                    row.included = true;
                    row.fieldName = field.getFieldName();
                    row.mongoType = field.getMongoType();
                }
            }
        }
        return options;
    }

    List<FieldRow> getRows() {
        return rows;
    }
}
