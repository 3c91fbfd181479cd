/*
 * Enables the panel's remove button only while exactly one table row is selected, since
 * getSelectedItem returns null for zero or several rows. Read-only dialogs leave the button
 * untouched.
 */
package t3.eldanex.gui.index.editor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class FieldSelectionListener extends SelectionAdapter {
    final IndexDialogModel model;
    final IndexFieldsPanel panel;

    FieldSelectionListener(final IndexFieldsPanel p, final IndexDialogModel m) {
        this.panel = p;
        this.model = m;
    }

    @Override
    public void widgetSelected(final SelectionEvent event) {

        if (!model.isReadOnly()) {
            panel.removeItem.setEnabled(null != panel.getSelectedItem());
        }
    }
}
