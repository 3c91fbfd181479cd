/*
 * Handles a toolbar item click by hiding the tooltip, logging the MAPREDUCE item id and opening
 * map-reduce in the focused folder.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.ToolItemKind;
import t3.utils.analytics.ActivityLogger;

/**
 * Handles a click on the Map-Reduce toolbar icon.
 */
class MapReduceToolbarListener extends SelectionAdapter {
    @Override
    public void widgetSelected(SelectionEvent e) {
        GlobalToolbarManager.hideTooltip();
        // The click is logged before the window action runs.
        ActivityLogger.INSTANCE.logClickOnToolbarIcon(ToolItemKind.MAPREDUCE.getId());
        GlobalToolbarManager.appWindow.openMapReduceInFocusedFolder();
    }
}
