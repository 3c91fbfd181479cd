/*
 * Reacts to the partial-index checkbox. When the options panel's sparse button and the checkbox
 * are both selected, it unchecks the checkbox and shows a warning, because the two options cannot
 * be combined. Otherwise it updates the owner's enabled state, stores the parsed filter on the
 * target or clears it, and notifies the dialog through the options panel's owner.
 */
package t3.eldanex.gui.index.editor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

import t3.eldanex.gui.index.model.IndexEditorModel;
import t3.utils.gui.dialogs.MessageDialogs;

class PartialIndexListener extends SelectionAdapter {
    final IndexOptionsPanel panel;
    final Composite parent;
    final IndexEditorModel target;
    final PartialFilterEditor owner;

    PartialIndexListener(final PartialFilterEditor p, final IndexOptionsPanel pnl, final Composite prnt,
                         final IndexEditorModel tgt) {
        this.owner = p;
        this.panel = pnl;
        this.parent = prnt;
        this.target = tgt;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        if (panel.getSparseButton().getSelection() && owner.partialCheckbox.getSelection()) {
            // We should not be able to create a partial index and a
            // sparse index at the same time.
            owner.partialCheckbox.setSelection(false);
            MessageDialogs.showWarning(parent.getShell(),
                    "Partial Index", "You also have the \"sparse index\" option selected.\n\n" +
                            "Please note that you cannot combine sparse and partial indexes.");
        } else {
            owner.updateEnabledState();
            // Unchecking stores null, so the target loses its partial filter expression instead of
            // keeping the last parsed one.
            target.setPartialFilterExpression(owner.partialCheckbox.getSelection() ? owner.parseFilter(false)
                    : null);

            panel.getOwner().fireIndexInfoChanged();
        }
    }
}
