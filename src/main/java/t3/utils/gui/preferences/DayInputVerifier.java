/*
 * Checks the age-limit text against the unit chosen in the page's age combo, accepting 1 to 30
 * days or 1 to 12 months.
 */
package t3.utils.gui.preferences;

import t3.utils.verify.TextVerifier;

class DayInputVerifier extends TextVerifier {

    DayInputVerifier(CollectionHistoryPage options) {
        super();
        this.options = options;
    }

    @Override
    public boolean isValid(String text) {
        // Empty text counts as valid, so the field may be blank.
        if (text.isEmpty()) {
            return true;
        }
        try {
            final String selectedUnit = options.ageUnitCombo.getText();
            final int amt = Integer.parseInt(text);
            if (TimePeriod.isDayUnit(selectedUnit)) {
                // The upper bound is strict, so 30 passes and 31 fails.
                return amt > 0 && amt < 31;
            } else if (TimePeriod.isMonthUnit(selectedUnit)) {
                return amt > 0 && amt < 13;
            }
            // Any other unit rejects every number.
            return false;
        } catch (final NumberFormatException e) {
            return false;
        }
    }

    private final CollectionHistoryPage options;

}
