/*
 * Handles a toolbar item click by hiding the tooltip, logging the INTELLISHELL item id and opening
 * a collection tab for the current folder.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.ToolItemKind;
import t3.utils.analytics.ActivityLogger;

/**
 * Handles a click on the IntelliShell toolbar icon.
 */
class IntelliShellToolbarListener extends SelectionAdapter {
    @Override
    public void widgetSelected(SelectionEvent e) {
        GlobalToolbarManager.hideTooltip();
        // The id comes from this item's enum constant, so each listener logs its own item.
        ActivityLogger.INSTANCE.logClickOnToolbarIcon(ToolItemKind.INTELLISHELL.getId());
        GlobalToolbarManager.appWindow.openCollectionTabForCurrentFolder();
    }
}
