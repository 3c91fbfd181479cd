/*
 * Checks the size-limit text against the unit chosen in the page's size combo: megabytes allow 1
 * to 1000 and gigabytes allow 1 to 50.
 */
package t3.utils.gui.preferences;

import t3.utils.verify.TextVerifier;

class CountInputVerifier extends TextVerifier {

    CountInputVerifier(CollectionHistoryPage options) {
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
            final String selectedUnit = options.sizeUnitCombo.getText();
            final int amt = Integer.parseInt(text);
            if (CountRules.isMegabyteUnit(selectedUnit)) {
                return amt > 0 && amt <= 1000;
            } else if (CountRules.isGigabyteUnit(selectedUnit)) {
                return amt > 0 && amt <= 50;
            }
            // Any other unit rejects every number.
            return false;
        } catch (final NumberFormatException e) {
            return false;
        }
    }

    private final CollectionHistoryPage options;

}
