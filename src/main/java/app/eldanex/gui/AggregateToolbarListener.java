/*
 * Handles a toolbar item click by hiding the tooltip, logging the AGGREGATE item id and opening
 * the selected aggregation.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.ToolItemKind;
import t3.utils.analytics.ActivityLogger;

/**
 * Handles a click on the Aggregate toolbar icon.
 */
class AggregateToolbarListener extends SelectionAdapter {
    @Override
    public void widgetSelected(SelectionEvent e) {
        GlobalToolbarManager.hideTooltip();
        ActivityLogger.INSTANCE.logClickOnToolbarIcon(ToolItemKind.AGGREGATE.getId());
        // The static appWindow field must already be set when a click arrives.
        GlobalToolbarManager.appWindow.openSelectedAggregation();
    }
}
