/*
 * Lists the controller's saved connections in a read-only combo, keeping their ids in the same
 * order, and takes a database and an optional collection in text fields. On OK it requires a
 * connection and a non-blank database, then builds a database source when the collection is blank
 * or a collection source otherwise, which getScriptSource returns afterwards.
 */
package t3.eldanex.gui.intellishell.tab.dialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import app.eldanex.gui.AppWindow;
import app.utils.connman.ConnectionConfig;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.export.source.ScriptSource;
import t3.utils.export.source.ScriptSourceFactory;
import t3.utils.export.source.ScriptSourceType;
import t3.utils.gui.dialogs.BaseDialog;

/**
 * Asks for the source of a new IntelliShell script unit: a saved connection, a database and
 * optionally a collection.
 */
public class NewScriptDialog extends BaseDialog {

    private final ScriptSource initial;
    /**
     * Index i holds the id of combo item i; the two lists are filled together in createDialogArea.
     */
    private final List<UUID> ids = new ArrayList<>();
    private Combo connections;
    private Text database;
    private Text collection;
    /**
     * Null until OK has passed its checks.
     */
    private ScriptSource scriptSource;

    /** With an initial source its values are filled in. */
    public NewScriptDialog(Shell shell, ScriptSource initial) {
        super(shell, false);
        this.initial = initial;
        setDialogTitle("IntelliShell Script Source");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(LayoutBuilder.create().columns(2).margins(10, 10).build());
        new Label(area, SWT.NONE).setText("Connection:");
        connections = new Combo(area, SWT.READ_ONLY);
        connections.setLayoutData(LayoutDataBuilder.create().grab(true, false).hint(300, -1).build());
        for (Map.Entry<UUID, ConnectionConfig> entry : AppWindow.getInstance().getController().getConnections().entrySet()) {
            ids.add(entry.getKey());
            connections.add(entry.getValue().getName());
        }
        database = field(area, "Database:");
        collection = field(area, "Collection (optional):");
        if (initial != null) {
            // When the initial connection is not among the saved ones, indexOf gives -1, which the
            // combo ignores, so no connection is selected.
            connections.select(ids.indexOf(initial.getConnectionId()));
            database.setText(initial.getDatabaseName() == null ? "" : initial.getDatabaseName());
            collection.setText(initial.getCollectionName() == null ? "" : initial.getCollectionName());
        }
        return area;
    }

    private static Text field(Composite parent, String label) {
        new Label(parent, SWT.NONE).setText(label);
        Text text = new Text(parent, SWT.BORDER);
        text.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        return text;
    }

    @Override
    protected void okPressed() {
        if (connections.getSelectionIndex() < 0 || database.getText().isBlank()) {
            // Returning without calling super keeps the dialog open, with no message.
            return;
        }
        boolean whole = collection.getText().isBlank();
        // The parameter map always holds all four keys; with a blank collection its value is ""
        // and the type is DATABASE, e.g. database " sales " with no collection gives a DATABASE
        // source with database "sales".
        scriptSource = ScriptSourceFactory.create(whole ? ScriptSourceType.DATABASE : ScriptSourceType.COLLECTION,
                Map.of("type", (whole ? ScriptSourceType.DATABASE : ScriptSourceType.COLLECTION).name(),
                        "connectionId", ids.get(connections.getSelectionIndex()).toString(),
                        "database", database.getText().trim(), "collection", collection.getText().trim()));
        super.okPressed();
    }

    public ScriptSource getScriptSource() {
        return scriptSource;
    }
}
