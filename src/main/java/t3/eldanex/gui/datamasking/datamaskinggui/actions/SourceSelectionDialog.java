package t3.eldanex.gui.datamasking.datamaskinggui.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection3;
import app.utils.connman.ConnectionConfig;
import t3.ui.FormControls;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.gui.dialogs.BaseDialog;

/**
 * Picks the source or target collection of a masking unit: connection, database and collection.
 * A target may also be a collection that does not exist yet. Unless editable, the connection stays
 * the one of the current path.
 */
public class SourceSelectionDialog extends BaseDialog {
    private final SelectionMode mode;
    private final ColumnPath current;
    private final List<UUID> connectionIds = new ArrayList<>();
    private boolean editable = true;
    private Combo connectionCombo;
    private Combo databaseCombo;
    private Combo collectionCombo;
    private ColumnPath selectedPath;

    public SourceSelectionDialog(Shell shell, SelectionMode mode, ColumnPath current) {
        super(shell);
        this.mode = mode;
        this.current = current;
        setDialogTitle("Select " + mode + " collection");
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public ColumnPath getSelectedPath() {
        return selectedPath;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayoutData(LayoutDataBuilder.create().grab(true, true).hint(400, -1).build());
        int style = mode == SelectionMode.TARGET ? SWT.DROP_DOWN : SWT.READ_ONLY;
        FormControls.addLabeledControl(area, "Connection:", c -> connectionCombo = new Combo(c, SWT.READ_ONLY));
        FormControls.addLabeledControl(area, "Database:", c -> databaseCombo = new Combo(c, style));
        FormControls.addLabeledControl(area, "Collection:", c -> collectionCombo = new Combo(c, style));
        for (Combo combo : new Combo[] {connectionCombo, databaseCombo, collectionCombo}) {
            combo.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        }
        AppWindow.getInstance().getController().getConnections().forEach((id, config) -> {
            if (editable || id.equals(current.getConnectionUuid())) {
                connectionIds.add(id);
                connectionCombo.add(config.getName());
            }
        });
        connectionCombo.select(Math.max(0, connectionIds.indexOf(current.getConnectionUuid())));
        connectionCombo.setEnabled(editable);
        connectionCombo.addListener(SWT.Selection, e -> fillDatabases());
        databaseCombo.addListener(SWT.Selection, e -> fillCollections());
        fillDatabases();
        if (current.getSchemaName() != null) {
            databaseCombo.setText(current.getSchemaName());
            fillCollections();
        }
        if (current.getTableName() != null) {
            collectionCombo.setText(current.getTableName());
        }
        return area;
    }

    private Connection3 connection() {
        int index = connectionCombo.getSelectionIndex();
        return index < 0 ? null : AppWindow.getInstance().getController().getConnection(connectionIds.get(index), false);
    }

    private void fillDatabases() {
        databaseCombo.removeAll();
        Connection3 connection = connection();
        if (connection != null) {
            connection.getDatabaseNames(false).forEach(databaseCombo::add);
        }
        fillCollections();
    }

    private void fillCollections() {
        collectionCombo.removeAll();
        Connection3 connection = connection();
        if (connection != null && !databaseCombo.getText().isEmpty()) {
            connection.getCollectionNames(databaseCombo.getText(), false).forEach(collectionCombo::add);
        }
    }

    @Override
    protected void okPressed() {
        if (connectionCombo.getSelectionIndex() < 0 || databaseCombo.getText().isBlank() || collectionCombo.getText().isBlank()) {
            return;
        }
        selectedPath = ColumnPath.create(connectionIds.get(connectionCombo.getSelectionIndex()),
                databaseCombo.getText().trim(), collectionCombo.getText().trim());
        super.okPressed();
    }
}
