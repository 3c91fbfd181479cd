/*
 * Rebuilds the Save drop-down each time it is shown, with the panel's three save entries: save,
 * save as and save to file.
 */
package t3.eldanex.gui.sqltab;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * The drop-down of the Save item.
 */
class SaveMenuListener extends MenuAdapter {

    final SqlTabPanel panel;
    final Menu menu;

    SaveMenuListener(SqlTabPanel panel, Menu menu) {
        this.panel = panel;
        this.menu = menu;
    }

    @Override
    public void menuShown(MenuEvent e) {
        // Old items are disposed first, so repeated openings do not pile up duplicate entries.
        for (MenuItem item : menu.getItems()) {
            item.dispose();
        }
        panel.addSaveQueryItem(menu);
        panel.addSaveQueryAsItem(menu);
        panel.addSaveFileItem(menu);
    }
}
