/*
 * Handles the export toolbar button: it hides the toolbar tooltip, logs the click under the EXPORT
 * id, then runs the app window's export action.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.ToolItemKind;
import t3.utils.analytics.ActivityLogger;

class ExportSelectionAdapter extends SelectionAdapter
{
    @Override
    public void widgetSelected(SelectionEvent e)
    {
        GlobalToolbarManager.hideTooltip();
        ActivityLogger.INSTANCE.logClickOnToolbarIcon(ToolItemKind.EXPORT.getId());
        GlobalToolbarManager.appWindow.runExportAction();
    }
}
