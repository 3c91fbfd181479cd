/*
 * Connects to one recent connection chosen from the connect dropdown. It logs the choice, then
 * asks the controller to connect with true as the second argument and RECENT_CONNECTION as the
 * source, so the connection is attributed to the recent list.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.analytics.ActivityLogger;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionSource;

class RecentConnectionSelectionAdapter extends SelectionAdapter
{
    final ConnectionConfig connection;
    final ConnectDropdownAdapter parent;
    RecentConnectionSelectionAdapter(ConnectDropdownAdapter parent, ConnectionConfig connection)
    {
        this.parent = parent;
        this.connection = connection;
    }

    @Override
    public void widgetSelected(SelectionEvent e)
    {
        ActivityLogger.INSTANCE.logOpenedConnectionFromToolbarDropDown();
        GlobalToolbarManager.appWindow.getController().connect(connection, true, ConnectionSource.RECENT_CONNECTION);
    }
}
