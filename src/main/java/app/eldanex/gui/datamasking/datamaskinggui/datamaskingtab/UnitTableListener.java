package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Refreshes the unit table when the overview comes back to the front, so edits made in the unit
 * tabs show.
 */
class UnitTableListener extends SelectionAdapter {
    final DataMaskingTab owner;

    UnitTableListener(DataMaskingTab owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (owner.tabFolder.getSelection() == owner.overviewItem) {
            owner.unitTable.refresh();
        }
    }
}
