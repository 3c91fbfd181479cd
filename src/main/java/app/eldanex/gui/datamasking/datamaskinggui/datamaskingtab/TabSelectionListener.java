/*
 * Recomputes the tab's toolbar enabled state whenever the folder selection changes, then marks the
 * tab modified.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class TabSelectionListener
        extends SelectionAdapter {
    final DataMaskingTab owner;

    TabSelectionListener(DataMaskingTab owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent selectionEvent) {
        final var activeTab = owner.tabFolder.getSelection();
        // On a unit tab, Remove is enabled and Edit disabled; on Overview both depend on whether
        // any table rows are selected, and Add depends on having a source connection.
        final var anySelected = activeTab != owner.overviewItem;
        owner.removeUnitItem.setEnabled(anySelected);
        owner.editUnitItem.setEnabled(false);

        if (activeTab == owner.overviewItem) {
            final var units = owner.getSelectedUnits();
            final var anyUnits = !units.isEmpty();
            owner.removeUnitItem.setEnabled(anyUnits);

            owner.editUnitItem.setEnabled(anyUnits);
            owner.addUnitItem.setEnabled(owner.getSourceConnection() != null);
        }

        owner.markModified();
    }
}
