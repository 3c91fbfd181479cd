package app.utils.connman;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.utils.gui.dialogs.MessageDialogs;

/**
 * Connects a prepared connection on a worker thread and hands the result to the listener on the
 * UI thread; a failure is shown to the user.
 */
class ConnectionLoader implements Runnable {
    private final ConnectionManager manager;
    private final Shell shell;
    private final ConnectionConfig config;
    private final ConnectionRefreshListener listener;
    private final Connection3 status;

    ConnectionLoader(ConnectionManager manager, Shell shell, ConnectionConfig config, ConnectionRefreshListener listener, Connection3 status) {
        this.manager = manager;
        this.shell = shell;
        this.config = config;
        this.listener = listener;
        this.status = status;
    }

    @Override
    public void run() {
        Connection3 result = null;
        try {
            result = manager.connectWith(config);
        } catch (ConnectionException e) {
            Logger.warn(e, "Connecting to " + config.getName() + " failed");
            Display.getDefault().asyncExec(() -> MessageDialogs.showError(shell, "Connection failed", e));
        }
        final Connection3 connection = result;
        Display.getDefault().asyncExec(() -> listener.connectionRefreshed(status, connection));
    }
}
