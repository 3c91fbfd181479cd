/*
 * Handles the remove button by dropping the selected row, turning the button off until a new
 * selection, notifying the model and rebuilding the name suggestions.
 */
package t3.eldanex.gui.index.editor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RemoveFieldListener extends SelectionAdapter {
    final IndexDialogModel model;
    final IndexFieldsPanel panel;

    RemoveFieldListener(final IndexFieldsPanel p, final IndexDialogModel m) {
        this.panel = p;
        this.model = m;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {

        panel.removeSelectedField();
        panel.removeItem.setEnabled(false);
        model.fireIndexInfoChanged();
        // The typed text is saved here and restored after refreshFieldCombo replaces the combo's
        // items, so the user's entry survives the rebuild.
        final String currentValue = panel.fieldCombo.getText();
        panel.refreshFieldCombo();

        panel.fieldCombo.setText(currentValue);
    }
}
