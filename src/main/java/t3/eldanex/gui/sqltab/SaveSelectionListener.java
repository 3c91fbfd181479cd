package t3.eldanex.gui.sqltab;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;

import t3.utils.docking.WidgetUtils;

/**
 * The Save item: its arrow opens the drop-down, a click uses the saved queries (or a file when
 * they are off).
 */
class SaveSelectionListener extends SelectionAdapter {

    final SqlTabPanel panel;
    final Menu menu;
    final boolean savedQueries;

    SaveSelectionListener(SqlTabPanel panel, Menu menu, boolean savedQueries) {
        this.panel = panel;
        this.menu = menu;
        this.savedQueries = savedQueries;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (e.detail == SWT.ARROW) {
            WidgetUtils.showMenu(panel.saveItem, menu);
        } else if (savedQueries) {
            panel.saveQuery();
        } else {
            panel.saveFile();
        }
    }
}
