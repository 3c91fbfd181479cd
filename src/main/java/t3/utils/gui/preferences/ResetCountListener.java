/*
 * Clears the size-limit text field when its button is clicked, then refreshes the size hint label
 * through the page's updateSizeHint.
 */
package t3.utils.gui.preferences;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ResetCountListener extends SelectionAdapter {

    ResetCountListener(CollectionHistoryPage options) {
        super();
        this.options = options;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        options.sizeValueText.setText("");
        options.updateSizeHint(options.sizeUnitHintLabel);
    }

    private final CollectionHistoryPage options;

}
