/*
 * Clears the age-limit text field when its button is clicked, then refreshes the age hint label
 * through the page's updateAgeHint.
 */
package t3.utils.gui.preferences;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ResetDayListener extends SelectionAdapter {

    ResetDayListener(CollectionHistoryPage options) {
        super();
        this.options = options;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        options.ageValueText.setText("");
        options.updateAgeHint(options.ageUnitHintLabel);
    }

    private final CollectionHistoryPage options;
}
