/*
 * Forwards each selection event to the owning DataMaskingTab, which edits the units selected in
 * its table. The listener holds no state besides the owner.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Opens the units selected in the overview table.
 */
class EditUnitListener extends SelectionAdapter {
    final DataMaskingTab owner;

    EditUnitListener(DataMaskingTab owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.editSelectedUnits();
    }
}
