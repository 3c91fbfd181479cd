/*
 * Handles selection on a drop-down tool item. A click on the arrow pops up the menu given at
 * construction under the item; any other click runs the query from its first page and then records
 * the run.
 */
package t3.utils.collectionview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolItem;
import t3.utils.docking.WidgetUtils;

/**
 * The Run item: the arrow offers find, findOne and count; a click runs find.
 */
class RunButtonListener extends SelectionAdapter {

    final CollectionTabBase tab;
    final Menu menu;

    RunButtonListener(final CollectionTabBase tab, final Menu menu) {
        this.tab = tab;
        this.menu = menu;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        if (e.detail == SWT.ARROW) {
            WidgetUtils.showMenu((ToolItem) e.widget, menu);
        } else {
            // Offset 0 with the tab's page size fetches the first page, so each click starts the
            // results over.
            tab.runPage(tab.pageSize, 0);
            tab.logBookmarkRun();
        }
    }
}
