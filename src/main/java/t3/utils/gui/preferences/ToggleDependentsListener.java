/*
 * Keeps the size-limit controls in step with the size-limit check button. On each selection it
 * copies the button's state into the page's sizeLimitEnabled flag and enables or disables the
 * value field, unit combo and hint label to match.
 */
package t3.utils.gui.preferences;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ToggleDependentsListener extends SelectionAdapter {

    ToggleDependentsListener(CollectionHistoryPage options) {
        super();
        this.options = options;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        options.sizeLimitEnabled = options.sizeLimitButton.getSelection();
        // Unchecking only disables these widgets; their text and combo choice are left as they
        // were.
        options.sizeValueText.setEnabled(options.sizeLimitButton.getSelection());
        options.sizeUnitCombo.setEnabled(options.sizeLimitButton.getSelection());
        options.sizeUnitHintLabel.setEnabled(options.sizeLimitButton.getSelection());
    }

    private final CollectionHistoryPage options;

}
