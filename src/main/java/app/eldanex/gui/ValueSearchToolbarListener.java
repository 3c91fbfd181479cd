/*
 * Handles a toolbar item click by hiding the tooltip, logging the VALUE_SEARCH item id and opening
 * search in the focused folder.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.ToolItemKind;
import t3.utils.analytics.ActivityLogger;

/**
 * Handles a click on the Value Search toolbar icon.
 */
class ValueSearchToolbarListener extends SelectionAdapter {
    @Override
    public void widgetSelected(SelectionEvent e) {
        GlobalToolbarManager.hideTooltip();
        ActivityLogger.INSTANCE.logClickOnToolbarIcon(ToolItemKind.VALUE_SEARCH.getId());
        // The static appWindow field must be set before any click, since it is read here without a
        // check.
        GlobalToolbarManager.appWindow.openSearchInFocusedFolder();
    }
}
