/*
 * Handles selection on the drop-down Save tool item. A click on the arrow shows the menu passed in
 * under the item; any other click saves the current query through the tab.
 */
package t3.utils.collectionview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolItem;
import t3.utils.docking.WidgetUtils;

/**
 * The Save query item: the arrow offers save and save as; a click saves.
 */
class SaveQueryButtonListener extends SelectionAdapter {

    final CollectionTabBase tab;
    final Menu menu;

    SaveQueryButtonListener(final CollectionTabBase tab, final Menu menu) {
        this.tab = tab;
        this.menu = menu;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        // SWT marks a click on the drop-down arrow with detail ARROW.
        if (e.detail == SWT.ARROW) {
            WidgetUtils.showMenu((ToolItem) e.widget, menu);
        } else {
            tab.saveQueryAction();
        }
    }
}
