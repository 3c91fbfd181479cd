/*
 * Rebuilds the drop-down each time it opens: every existing item is disposed and the editor adds a
 * fresh load-file item, so items never pile up across openings.
 */
package t3.eldanex.gui.editor;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Fills the drop-down of the Load script item: loading a file.
 */
class SaveMenuListener extends MenuAdapter {

    final ShellQueryEditor editor;
    final Menu menu;

    SaveMenuListener(ShellQueryEditor editor, Menu menu) {
        this.editor = editor;
        this.menu = menu;
    }

    @Override
    public void menuShown(MenuEvent e) {
        for (MenuItem item : menu.getItems()) {
            item.dispose();
        }
        editor.addLoadFileItem(menu);
    }
}
