package t3.utils.export;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;

import t3.utils.document.Field2;
import t3.utils.document.FieldType;

/**
 * The column types a field's value suits, with weights: its own type counts fully, and text that
 * reads as a number or a date counts half for that type.
 */
public final class SqlColumnMapping {

    private SqlColumnMapping() {
    }

    public static List<Entry<FieldType, Double>> getWeightedTypes(Field2 field) {
        List<Entry<FieldType, Double>> types = new ArrayList<>();
        types.add(new SimpleEntry<>(field.getType(), 1.0));
        if (field.getType() == FieldType.STRING && field.getValue() != null) {
            String text = field.getValue().toString().trim();
            if (text.matches("-?\\d+")) {
                types.add(new SimpleEntry<>(FieldType.NUMBER_LONG, 0.5));
            } else if (text.matches("-?\\d*\\.\\d+([eE][-+]?\\d+)?")) {
                types.add(new SimpleEntry<>(FieldType.NUMBER, 0.5));
            } else if (text.matches("\\d{4}-\\d{2}-\\d{2}([T ].*)?")) {
                types.add(new SimpleEntry<>(FieldType.DATE, 0.5));
            }
        }
        return types;
    }
}
