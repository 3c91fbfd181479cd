/*
 * When the parallel-operations field loses focus, passes it to NumberFields.ensureInRange together
 * with the stored setting and the bounds 1 and 25.
 */
package t3.utils.gui.preferences;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

import t3.utils.settings.AppSettings;
import t3.utils.validation.NumberFields;

class MaxOperationsFocusListener extends FocusAdapter {
    final ParallelOperationsPage page;

    MaxOperationsFocusListener(final ParallelOperationsPage page) {
        this.page = page;
    }


    @Override
    public void focusLost(FocusEvent e) {
        // These bounds match ParallelOperationsPage.MAX_OPERATIONS and the range that validate
        // accepts.
        NumberFields.ensureInRange(page.maxOperationsField, AppSettings.getInstance().getMaxParallelOperations(), 1, 25);
    }
}
