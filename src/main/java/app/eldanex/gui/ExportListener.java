/*
 * Menu selection handler that runs the owning tab's result export; the tab's Export context menu
 * item uses it.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/** Exports the results of the tab. */
class ExportListener extends SelectionAdapter {

    final CollectionTab2 tab;

    ExportListener(final CollectionTab2 tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(@SuppressWarnings("unused") final SelectionEvent e) {
        tab.exportResults();
    }
}
