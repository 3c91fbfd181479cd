/*
 * Removes the selected weight row, disables the remove tool and writes the panel state into the
 * host's target model. It then rebuilds the field combo so the removed field's name can be chosen
 * again.
 */
package t3.eldanex.gui.index.editor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.ToolItem;

class RemoveWeightListener extends SelectionAdapter {
    final ToolItem removeButton;
    final TextIndexOptions owner;

    final IndexDialogModel host;
    RemoveWeightListener(TextIndexOptions textIndexOptions, ToolItem deleteTool, IndexDialogModel host) {
        this.owner = textIndexOptions;
        this.removeButton = deleteTool;
        this.host = host;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.removeSelectedWeight();
        removeButton.setEnabled(false);
        owner.applyTo(host.getTarget());
        // The typed field name is read before refreshFieldCombo replaces the combo items and is
        // put back afterwards.
        String fieldName = owner.fieldCombo.getText();
        owner.refreshFieldCombo();
        owner.fieldCombo.setText(fieldName);
    }
}
