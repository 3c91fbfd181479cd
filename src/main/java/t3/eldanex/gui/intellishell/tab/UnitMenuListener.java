/*
 * Rebuilds the context menu of the unit tree each time it opens, with edit and remove entries that
 * call back into the tab and are enabled only when the tree has a selection.
 */
package t3.eldanex.gui.intellishell.tab;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * The context menu of the unit tree: edit or remove the selected units.
 */
class UnitMenuListener extends MenuAdapter {

    final IntelliShellScriptTab tab;
    final Menu menu;

    UnitMenuListener(IntelliShellScriptTab tab, Menu menu) {
        this.tab = tab;
        this.menu = menu;
    }

    @Override
    public void menuShown(MenuEvent e) {
        // Old items are disposed first so the entries are not added again on every opening.
        for (MenuItem item : menu.getItems()) {
            item.dispose();
        }
        boolean selected = !tab.treeViewer.getStructuredSelection().isEmpty();
        item("Edit unit", selected, tab::editSelectedUnits);
        item("Remove unit", selected, tab::removeSelectedUnits);
    }

    private void item(String text, boolean enabled, Runnable action) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(text);
        item.setEnabled(enabled);
        item.addListener(SWT.Selection, e -> action.run());
    }
}
