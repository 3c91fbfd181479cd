package t3.utils.export.f.sqlimport;

import java.util.ArrayList;
import java.util.List;

/**
 * The field table rows of a saved mapping, shown until the table schema is read.
 */
final class FieldListFactory {

    private FieldListFactory() {
    }

    static List<FieldRow> fromFields(List<FieldMapper> fields) {
        List<FieldRow> rows = new ArrayList<>();
        for (FieldMapper field : fields) {
            rows.add(new FieldRow(field.getColumn(), field.getSqlType(), field.getFieldName(), field.getMongoType()));
        }
        return rows;
    }
}
