/*
 * Copies the age-purge checkbox state into the page's purgeByAgeEnabled flag. It also enables or
 * disables the age value field, its unit combo and its hint label to match. validate later
 * persists the flag.
 */
package t3.utils.gui.preferences;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class PurgeEnabledListener extends SelectionAdapter {
    final CollectionHistoryPage page;

    PurgeEnabledListener(final CollectionHistoryPage page) {
        this.page = page;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        this.page.purgeByAgeEnabled = this.page.purgeAgeButton.getSelection();
        this.page.ageValueText.setEnabled(this.page.purgeAgeButton.getSelection());
        this.page.ageUnitCombo.setEnabled(this.page.purgeAgeButton.getSelection());
        this.page.ageUnitHintLabel.setEnabled(this.page.purgeAgeButton.getSelection());
    }
}
