package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Deletes the unit of the open unit tab, or the units selected in the overview.
 */
class RemoveUnitListener extends SelectionAdapter {
    final DataMaskingTab owner;

    RemoveUnitListener(DataMaskingTab owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.deleteSelectedUnits();
    }
}
