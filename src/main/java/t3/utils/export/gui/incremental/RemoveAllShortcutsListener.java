/*
 * Rebuilds the overview's context menu each time it opens, so the enabled states follow the
 * current selection.
 */
package t3.utils.export.gui.incremental;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Fills the overview's context menu each time it opens: edit, duplicate and remove the selected
 * units.
 */
class RemoveAllShortcutsListener extends MenuAdapter {

    private final ResultsPanel owner;
    private final Menu menu;

    RemoveAllShortcutsListener(ResultsPanel owner, Menu menu) {
        this.owner = owner;
        this.menu = menu;
    }

    @Override
    public void menuShown(MenuEvent event) {
        // The old items are disposed first; otherwise each opening would add another set of three.
        for (MenuItem item : menu.getItems()) {
            item.dispose();
        }
        boolean selected = !owner.unitViewer.getStructuredSelection().isEmpty();
        add("Edit unit", selected, owner::editSelectedUnits);
        // Duplicating also needs the owner's allSelectedSaveable check to pass for the selection.
        add("Duplicate unit", selected && owner.allSelectedSaveable(), owner::duplicateSelectedUnits);
        add("Remove unit", selected, owner::removeSelectedUnits);
    }

    private void add(String text, boolean enabled, Runnable action) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(text);
        item.setEnabled(enabled);
        // Each item runs its action on selection, and disabled items cannot be chosen.
        item.addListener(SWT.Selection, e -> action.run());
    }
}
