package t3.utils.validation;

import org.eclipse.swt.widgets.Text;

/**
 * Checks for number fields.
 */
public final class NumberFields {

    private NumberFields() {
    }

    /**
     * Puts fallback into the field when its text is no whole number within min..max.
     */
    public static void ensureInRange(Text field, int fallback, int min, int max) {
        try {
            int value = Integer.parseInt(field.getText().trim());
            if (value >= min && value <= max) {
                return;
            }
        } catch (NumberFormatException e) {
            // replaced below
        }
        field.setText(String.valueOf(fallback));
    }
}
