/*
 * Drives two text fields. showExample puts a sample value into the first. runExample parses that
 * text as the rule's Mongo type, masks it through MaskingTypeLookup and writes the outcome into
 * the second.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.Date;

import org.bson.types.Decimal128;
import org.bson.types.ObjectId;
import org.eclipse.swt.widgets.Text;

import t3.utils.sqlexport.model.SqlIdentifierKind;

/**
 * Shows an example value of a field and what a masking rule makes of it.
 */
public class SqlSelectionListener {
    private final Text exampleText;
    private final Text resultText;

    public SqlSelectionListener(Text exampleText, Text resultText) {
        this.exampleText = exampleText;
        this.resultText = resultText;
    }

    public void showExample(String example) {
        // A null example shows as an empty field rather than the text "null".
        exampleText.setText(example == null ? "" : example);
    }

    /** Masks the example, read as a value of the rule's type; text that doesn't parse stays text. */
    public void runExample(MaskingRule rule) {
        Object value = parse(exampleText.getText(), rule.getMongoType());
        Object masked = MaskingTypeLookup.maskValue(value, rule);
        // Dates are printed as an ISO-8601 UTC instant, the same form Instant.parse reads back for
        // DATE, rather than through Date.toString's local-zone format.
        resultText.setText(masked instanceof Date ? ((Date) masked).toInstant().toString() : String.valueOf(masked));
    }

    private static Object parse(String text, SqlIdentifierKind kind) {
        try {
            switch (kind) {
                case INT32: return Integer.parseInt(text.trim());
                case INT64: return Long.parseLong(text.trim());
                case DOUBLE: return Double.parseDouble(text.trim());
                case DECIMAL128: return Decimal128.parse(text.trim());
                case BOOLEAN: return Boolean.parseBoolean(text.trim());
                case DATE: return Date.from(java.time.Instant.parse(text.trim()));
                case OBJECT_ID: return new ObjectId(text.trim());
                default: return text;
            }
        } catch (RuntimeException e) {
            return text;
        }
    }
}
