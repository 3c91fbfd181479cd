/*
 * Shows the connection manager in one of two modes fixed at construction. In CONNECT mode the OK
 * button is left to the base dialog. In SELECT mode the chosen connection is recorded for
 * getPicked and the dialog closes. The mode also chooses the title and the OK label. Column
 * settings are kept as a name-to-integer map, stored as JSON in the layout store of the app
 * settings under a key of their own.
 */
package app.utils.connman;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import t3.utils.settings.AppSettings;

/**
 * The connection manager window: lists the saved connections to connect to, edit and organise,
 * or, opened to select, returns the connection picked.
 */
public class ConnectionDialog extends ConnectionManagerDialog {
    private static final String COLUMNS_KEY = "connectionManager.columns";
    private final ConnectionManager manager;
    private final DialogMode mode;
    private ConnectionItem picked;

    public ConnectionDialog(Shell shell, ConnectionManager manager) {
        // Without a mode, the dialog opens for connecting.
        this(shell, manager, DialogMode.CONNECT);
    }

    public ConnectionDialog(Shell shell, ConnectionManager manager, DialogMode mode) {
        super(shell);
        this.manager = manager;
        this.mode = mode;
        // The filters are copied into a new list, so the dialog holds its own list rather than the
        // one the manager returns.
        setFilters(new ArrayList<>(manager.getFilters()));
        setDialogTitle(mode == DialogMode.SELECT ? "Select Connection" : "Connection Manager");
    }

    public void setConnections(List<? extends ConnectionItem> connections, ConnectionItem selection) {
        // The selection is recorded as the initial connection before the list is set, and the list
        // is copied into a new one.
        setInitialConnection(selection);
        setConnectionsWithSelection(new ArrayList<>(connections), selection);
    }

    /**
     * The connection picked in select mode, or null
     */
    public ConnectionConfig getPicked() {
        // Null until OK is pressed in select mode with a connectable selection. The stored item is
        // cast to ConnectionConfig.
        return (ConnectionConfig) picked;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, mode == DialogMode.SELECT ? "Select" : "Connect", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
    }

    @Override
    protected void okPressed() {
        if (mode == DialogMode.CONNECT) {
            super.okPressed();
            return;
        }
        // With nothing connectable selected, picked becomes null and the dialog stays open, so the
        // user can choose again.
        picked = getConnectableSelection();
        if (picked != null) {
            setReturnCode(OK);
            close();
        }
    }

    @Override
    protected String getSettingsKey() {
        return "connectionManager";
    }

    @Override
    protected ConnectionManagerBase getManager() {
        return manager;
    }

    @Override
    protected void saveSettings(Map<String, Integer> map, AppSettings prefs) {
        prefs.getLayoutStore().put(COLUMNS_KEY, new Gson().toJson(map));
    }

    @Override
    protected Map<String, Integer> loadSettings(AppSettings prefs) {
        String json = prefs.getLayoutStore().get(COLUMNS_KEY);
        // With nothing stored, an empty immutable map is returned. The TypeToken makes Gson read
        // the values back as Integer rather than as its default number type.
        return json == null ? Map.of() : new Gson().fromJson(json, new TypeToken<Map<String, Integer>>() { }.getType());
    }
}
