/*
 * Handles the compare toolbar button: it hides the toolbar tooltip, logs the click under the
 * COMPARE id, then has the app window reload its selection.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.ToolItemKind;
import t3.utils.analytics.ActivityLogger;

class CompareSelectionAdapter extends SelectionAdapter
{
    @Override
    public void widgetSelected(SelectionEvent e)
    {
        GlobalToolbarManager.hideTooltip();
        ActivityLogger.INSTANCE.logClickOnToolbarIcon(ToolItemKind.COMPARE.getId());
        GlobalToolbarManager.appWindow.reloadSelection();
    }
}
