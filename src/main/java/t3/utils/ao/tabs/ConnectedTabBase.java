package t3.utils.ao.tabs;

import java.util.UUID;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Composite;

import app.eldanex.gui.AppWindow;
import t3.eldanex.mongodb.app.AppController;
import app.utils.connman.Connection3;
import app.utils.connman.ConnectionManager;
import t3.utils.docking.WidgetUtils;
import t3.utils.export.jsonimport.CollectionSelectionListener;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.state.PropertyBag;

public abstract class ConnectedTabBase extends ConnectionBoundEditor {

    public ConnectedTabBase(final Composite pParent, final int pStyle, final Connection3 pConnection3) {
        super(pParent, pStyle, pConnection3);
    }

    /**
     * Runs only once the tab is shown. The callback is called once a connection was obtained: at
     * once, or when a restored connection still opening is given to the tab (setConnection).
     */
    protected final void restoreConnectionLater(final PropertyBag pProps, final Consumer pCallback,
            final String pLabel) {
        deferUntilShown(() -> {
            setOnConnectionChanged(connection -> {
                setOnConnectionChanged(null);
                if (pCallback != null) {
                    pCallback.accept(connection);
                }
            });
            restoreConnection(pProps, pLabel);
        });
    }

    /**
     * Returns null when no id was saved, when the id is marked missing, when the id is unknown, or
     * while the connection is not open. An unknown id also shows an error; a connection not open
     * yet leaves the tab disabled until AppController.restoreConnection gives it the connection.
     * The stored id must be a UUID string, or the cast or UUID.fromString throws.
     */
    protected final Connection3 restoreConnection(final PropertyBag pProps, final String pErrorLabel) {
        final Object uuidString = pProps.get("connectionId");
        if (uuidString == null) {
            return null;
        }
        final UUID connectionId = UUID.fromString((String) uuidString);
        final AppController controller = AppWindow.getInstance().getController();
        // Once an id is marked missing, later restores with it disable the tab with no further
        // dialog.
        if (controller.isMarkedMissing(connectionId)) {
            this.disable();
            return null;
        } else {
            // The id is kept even when the connection then cannot be opened.
            setConnectionId(connectionId);
            if (ConnectionManager.getInstance().isKnown(connectionId)) {
                final Connection3 connection3 = AppWindow.getInstance().getController().getConnection(connectionId,
                        false);
                if (connection3 != null) {
                    setConnection(connection3);
                    return connection3;
                } else {
                    disable();
                }
            } else {
                // Marked before the dialog, so other tabs with the same id stay quiet.
                controller.markMissing(connectionId);
                disable();
                MessageDialogs.showError(AppWindow.getInstance().getShell(),
                        CollectionSelectionListener.connectionNotFoundTitle(pErrorLabel),
                        CollectionSelectionListener.connectionNotFoundMessage(pErrorLabel));
            }
        }
        return null;
    }

    /**
     * Writes nothing while no connection is set.
     */
    @Override
    protected void writeConnectionInfo(final PropertyBag pBag) {
        if (getConnection() != null) {
            super.writeConnectionInfo(pBag);
        }
    }

    /**
     * Runs on a later loop cycle. The callback gets getConnection's result with no null check. An
     * unknown id only shows an error, without marking it missing.
     */
    protected void openConnection(final UUID pConnectionId, final Consumer pCallback, final String pLabel) {
        WidgetUtils.asyncExec(() -> {
            setConnectionId(pConnectionId);
            if (ConnectionManager.getInstance().isKnown(pConnectionId)) {
                Connection3 connection = AppWindow.getInstance().getController().getConnection(pConnectionId,
                        false);
                setConnection(connection);
                pCallback.accept(connection);
            } else {
                MessageDialogs.showError(AppWindow.getInstance().getShell(),
                        CollectionSelectionListener.connectionNotFoundTitle(pLabel),
                        CollectionSelectionListener.connectionNotFoundMessage(pLabel));
            }
        });
    }
}
