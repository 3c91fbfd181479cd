/*
 * On a double click, opens the overview's current selection for editing, acting on the selection
 * rather than on the click position.
 */
package t3.utils.export.gui.incremental;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Opens the units double-clicked in the overview.
 */
class UnitMouseListener extends MouseAdapter {

    private final ResultsPanel owner;

    UnitMouseListener(ResultsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void mouseDoubleClick(MouseEvent event) {
        owner.editSelectedUnits();
    }
}
