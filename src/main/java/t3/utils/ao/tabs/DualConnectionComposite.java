/*
 * Tab content that works against two connections, a source and a target, each kept as a
 * Connection3 plus the UUID it was resolved from. The constructor stores the given connections but
 * leaves both ids null. resolveSource and resolveTarget fill id and connection at once, showing
 * error dialogs on failure; the Later variants defer that through deferUntilShown, and
 * openConnections does both sides on the next UI loop cycle. storeConnectionInfo writes whichever
 * connections are set into a PropertyBag.
 */
package t3.utils.ao.tabs;

import java.util.UUID;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Composite;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection3;
import app.utils.connman.ConnectionManager;
import t3.utils.docking.WidgetUtils;
import t3.utils.export.jsonimport.CollectionSelectionListener;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.state.PropertyBag;

public abstract class DualConnectionComposite extends TabContent {

    private Connection3 targetConnection;
    private UUID targetId = null;
    private Connection3 sourceConnection;
    private UUID sourceId = null;

    public DualConnectionComposite(final Composite pParent, final int pStyle, final Connection3 pTarget,
            final Connection3 pSource) {
        super(pParent, pStyle);
        targetConnection = pTarget;
        sourceConnection = pSource;
    }

    /**
     * Keys are prefixed with source. or target.; a side whose connection is null writes nothing,
     * so no id is saved for it.
     */
    protected void storeConnectionInfo(final PropertyBag pBag) {
        Connection3 connection = getSourceConnection();
        if (connection != null) {
            pBag.put("source.connectionId", connection.getId().toString());
            pBag.put("source.serverVersion", connection.getServerInfo().getVersion());
        }
        connection = getTargetConnection();
        if (connection != null) {
            pBag.put("target.connectionId", connection.getId().toString());
            pBag.put("target.serverVersion", connection.getServerInfo().getVersion());
        }
    }

    /**
     * Shared by both sides through setter references. A null id returns null and changes nothing.
     * The id is set before the lookup, so it stays recorded even when no connection results. A
     * known id whose connection comes back null shows the open-failed dialog, an unknown id shows
     * the not-found dialog, and in both cases the previous connection field is kept.
     */
    private Connection3 resolveConnection(final UUID pConnectionId, final String pErrorLabel,
            final Consumer<UUID> pSetIdFn, final Consumer<Connection3> pSetConFn) {
        if (pConnectionId == null) {
            return null;
        }
        pSetIdFn.accept(pConnectionId);

        if (ConnectionManager.getInstance().isKnown(pConnectionId)) {
            final Connection3 connection = AppWindow.getInstance().getController().getConnection(pConnectionId,
                    false);
            if (connection != null) {
                pSetConFn.accept(connection);
                return connection;
            } else {
                MessageDialogs.showError(AppWindow.getInstance().getShell(),
                        CollectionSelectionListener.connectionOpenFailedTitle(pErrorLabel),
                        CollectionSelectionListener.connectionOpenFailedMessage(pErrorLabel));
            }
        } else {
            MessageDialogs.showError(AppWindow.getInstance().getShell(),
                        CollectionSelectionListener.connectionNotFoundTitle(pErrorLabel),
                        CollectionSelectionListener.connectionNotFoundMessage(pErrorLabel));
        }
        return null;
    }

    protected final Connection3 resolveSource(final UUID pConnectionId) {
        return resolveConnection(pConnectionId, "source", this::setSourceId, this::setSourceConnection);
    }

    protected final Connection3 resolveTarget(final UUID pConnectionId) {
        return resolveConnection(pConnectionId, "target", this::setTargetId, this::setTargetConnection);
    }

    /**
     * The callback is skipped when resolution yields null.
     */
    protected final void resolveSourceLater(final UUID pConnectionId, final Consumer pCallback) {
        deferUntilShown(() -> {
            final Connection3 connection = resolveSource(pConnectionId);
            if (connection != null && pCallback != null) {
                pCallback.accept(connection);
            }
        });
    }

    protected final void resolveTargetLater(final UUID pConnectionId, final Consumer pCallback) {
        deferUntilShown(() -> {
            final Connection3 connection = resolveTarget(pConnectionId);
            if (connection != null && pCallback != null) {
                pCallback.accept(connection);
            }
        });
    }

    /**
     * Unlike resolveConnection this sets no state itself, and it hands the controller's result to
     * the callback even when that is null; an unknown id only shows the not-found dialog and a
     * null id does nothing.
     */
    private void openConnection(final UUID pConnectionId, final Consumer<Connection3> pCallback,
            final String pErrorLabel) {
        if (pConnectionId == null) return;

        if (ConnectionManager.getInstance().isKnown(pConnectionId)) {
            final Connection3 connection = AppWindow.getInstance().getController().getConnection(pConnectionId,
                    false);
            pCallback.accept(connection);
        } else {
            MessageDialogs.showError(AppWindow.getInstance().getShell(),
                    CollectionSelectionListener.connectionNotFoundTitle(pErrorLabel),
                    CollectionSelectionListener.connectionNotFoundMessage(pErrorLabel));
        }
    }

    protected void openConnections(final UUID pSourceConnectionId, final Consumer pSourceCallback,
            final UUID pTargetConnectionId, final Consumer pTargetCallback) {
        // Source runs first, then target. Each side's id and connection are set only when its id
        // is known, and that side's callback must then be non-null, since it is called without a
        // check.
        WidgetUtils.asyncExec(() -> {
            openConnection(pSourceConnectionId, connection -> {
                setSourceId(pSourceConnectionId);
                setSourceConnection(connection);
                pSourceCallback.accept(connection);
            }, "source");
            openConnection(pTargetConnectionId, connection -> {
                setTargetId(pTargetConnectionId);
                setTargetConnection(connection);
                pTargetCallback.accept(connection);
            }, "target");
        });
    }

    public Connection3 getSourceConnection() {
        return sourceConnection;
    }

    public Connection3 getTargetConnection() {
        return targetConnection;
    }

    public void setSourceConnection(final Connection3 pConnection) {
        sourceConnection = pConnection;
    }

    public void setTargetConnection(final Connection3 pConnection) {
        targetConnection = pConnection;
    }

    public void setSourceId(final UUID pUuid) {
        sourceId = pUuid;
    }

    public void setTargetId(final UUID pUuid) {
        targetId = pUuid;
    }

    public UUID getSourceId() {
        return sourceId;
    }

    public UUID getTargetId() {
        return targetId;
    }
}
