/*
 * Handles a toolbar item click by hiding the tooltip, logging the COLLECTION item id and opening
 * the selected view.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.ToolItemKind;
import t3.utils.analytics.ActivityLogger;

/**
 * Handles a click on the Collection toolbar icon.
 */
class CollectionToolbarListener extends SelectionAdapter {
    @Override
    public void widgetSelected(SelectionEvent e) {
        GlobalToolbarManager.hideTooltip();
        ActivityLogger.INSTANCE.logClickOnToolbarIcon(ToolItemKind.COLLECTION.getId());
        // The static appWindow field is read at click time, so it must be set by then.
        GlobalToolbarManager.appWindow.openSelectedView();
    }
}
