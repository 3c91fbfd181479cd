/*
 * Appends SQL actions to the editor's context menu each time it is shown. Run and explain come
 * first, labelled for either the selection or the statement at the cursor. The load and save items
 * that the panel builds follow them.
 */
package t3.eldanex.gui.sqltab;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Adds running, explaining, loading and saving to the SQL editor's context menu.
 */
class EditorMenuListener extends MenuAdapter {

    final SqlTabPanel panel;
    final Menu menu;

    EditorMenuListener(SqlTabPanel panel, Menu menu) {
        this.panel = panel;
        this.menu = menu;
    }

    @Override
    public void menuShown(MenuEvent e) {
        // Separates the added items from the entries the menu already holds.
        new MenuItem(menu, SWT.SEPARATOR);
        MenuItem run = new MenuItem(menu, SWT.PUSH);
        // The label is fixed when the menu opens, from whether text is selected at that moment;
        // the same test names the explain item below.
        run.setText(panel.hasSelection() ? "Run selection" : "Run statement at cursor");
        run.addListener(SWT.Selection, event -> panel.runQuery());
        MenuItem explain = new MenuItem(menu, SWT.PUSH);
        explain.setText(panel.hasSelection() ? "Explain selection" : "Explain statement at cursor");
        explain.addListener(SWT.Selection, event -> panel.explainQuery());
        new MenuItem(menu, SWT.SEPARATOR);
        panel.addLoadQueryItem(menu);
        panel.addLoadFileItem(menu);
        panel.addSaveQueryItem(menu);
        panel.addSaveQueryAsItem(menu);
        panel.addSaveFileItem(menu);
    }
}
