/*
 * Base for panels that edit an export's source in place. Subclasses provide the tool items,
 * preferred width, panel type, and copying and pasting of the query. The shared helpers open the
 * source's collection in a collection tab and ask which collection to use when a pasted query
 * names a different one. onCancel is bound to this panel's update().
 */
package t3.utils.export.formatui;

import java.util.UUID;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.Composite;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection3;
import app.utils.connman.ConnectionManager;
import t3.utils.PanelType;
import t3.utils.export.options.ExportOptions;
import t3.utils.export.source.ScriptSource;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * Edits the source of an export unit in place. The connection supplier gives the source's open
 * connection, or null.
 */
public abstract class ExportEditorPanel extends Composite {

    protected final ExportOptions options;
    protected final Runnable onUpdate;
    protected final Runnable onCancel = this::update;
    private final Supplier connection;

    protected ExportEditorPanel(Composite parent, int style, ExportOptions options, Runnable onUpdate,
            Supplier connection) {
        super(parent, style);
        this.options = options;
        this.onUpdate = onUpdate;
        this.connection = connection;
    }

    public abstract void createToolItems();

    public abstract int getPreferredWidth();

    public abstract void copyQuery();

    public abstract void pasteQuery(UUID connectionId, String clipboardText);

    public abstract PanelType getPanelType();

    /** Opens the source's collection in a collection tab. */
    protected void loadQuery(ScriptSource source) {
        AppWindow.getInstance().openCollectionTab(ConnectionManager.getInstance().getOpenConnection(
                source.getConnectionId()), source.getDatabaseName(), source.getCollectionName());
    }

    /** Asks whether to keep the export's collection or switch to the one a pasted query names. */
    protected ConflictChoice resolveConflict(UUID connectionId, String collection) {
        String current = options.getSource().getCollectionName();
        // If the paste names no collection, or the same one, there is nothing to ask.
        if (collection == null || collection.equals(current)) {
            return ConflictChoice.KEEP;
        }
        // The supplier gives the source's open connection, or null if it is not connected.
        Connection3 open = (Connection3) connection.get();
        // With no open connection the collection counts as existing, so the warning clause is left
        // out of the message.
        boolean exists = open == null || open.getCollectionNames(options.getSource().getDatabaseName(), false)
                .contains(collection);
        int answer = MessageDialogs.open(getShell(), "Paste query", "The pasted query is for the collection \""
                + collection + "\"" + (exists ? "" : ", which does not exist in this database") + ", but this export reads \""
                + current + "\".", 3, new String[] {"Keep \"" + current + "\"", "Switch to \"" + collection + "\"", "Cancel"}, 0);
        // Button 0 keeps the current collection and button 1 switches. Any other answer cancels.
        return answer == 0 ? ConflictChoice.KEEP : answer == 1 ? ConflictChoice.SWITCH : ConflictChoice.CANCEL;
    }
}
