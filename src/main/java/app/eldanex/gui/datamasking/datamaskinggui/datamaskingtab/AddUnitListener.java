package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Adds units for collections picked from the source connection.
 */
class AddUnitListener extends SelectionAdapter {
    final DataMaskingTab owner;

    AddUnitListener(DataMaskingTab owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.addUnits();
    }
}
