/*
 * Runs validate on the owning AppearancePreferences each time the button it is registered on is
 * selected.
 */
package t3.utils.gui.preferences;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ApplyButtonListener extends SelectionAdapter {
    final AppearancePreferences owner;

    ApplyButtonListener(final AppearancePreferences owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        owner.validate();
    }
}
