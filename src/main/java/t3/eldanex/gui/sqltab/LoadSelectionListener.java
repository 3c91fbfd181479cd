package t3.eldanex.gui.sqltab;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;

import t3.utils.docking.WidgetUtils;

/**
 * The Load item: its arrow opens the drop-down, a click uses the saved queries (or a file when
 * they are off).
 */
class LoadSelectionListener extends SelectionAdapter {

    final SqlTabPanel panel;
    final Menu menu;
    final boolean savedQueries;

    LoadSelectionListener(SqlTabPanel panel, Menu menu, boolean savedQueries) {
        this.panel = panel;
        this.menu = menu;
        this.savedQueries = savedQueries;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (e.detail == SWT.ARROW) {
            WidgetUtils.showMenu(panel.loadItem, menu);
        } else if (savedQueries) {
            panel.loadQuery();
        } else {
            panel.openFile();
        }
    }
}
