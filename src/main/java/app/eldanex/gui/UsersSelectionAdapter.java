/*
 * Handles the users toolbar button: it hides the toolbar tooltip, logs the click under the USERS
 * id, then opens users for the current selection.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.ToolItemKind;
import t3.utils.analytics.ActivityLogger;

class UsersSelectionAdapter extends SelectionAdapter
{
    @Override
    public void widgetSelected(SelectionEvent e)
    {
        GlobalToolbarManager.hideTooltip();
        ActivityLogger.INSTANCE.logClickOnToolbarIcon(ToolItemKind.USERS.getId());
        GlobalToolbarManager.appWindow.openUsersForSelection();
    }
}
