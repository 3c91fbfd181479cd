/*
 * Imports connections into the folder given at construction, or at the top level when that folder
 * is null. The URI radio, selected at first, decides the source. A connection string is parsed
 * into a config and handed, with its settings, to the manager. Otherwise the file path is read as
 * UTF-8 XML into a list of rows that get fresh ids. Any failure is shown in an error dialog and
 * leaves the dialog open.
 */
package app.utils.connman;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.gui.dialogs.BaseDialog;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * Imports connections into a folder: from a connection string, which opens the editor on the new
 * connection, or from a file written by the export, whose rows are added with new ids.
 */
public class ConnectionImportDialog extends BaseDialog {
    private final ConnectionManagerBase manager;
    private final ConnectionItem folder;
    private Button fromUri;
    private Text uriText;
    private Text fileText;

    public ConnectionImportDialog(Shell shell, ConnectionManagerBase manager, ConnectionItem folder) {
        super(shell);
        this.manager = manager;
        this.folder = folder;
        setDialogTitle("Import Connections");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(new GridLayout(3, false));
        fromUri = new Button(area, SWT.RADIO);
        fromUri.setText("From URI:");
        fromUri.setSelection(true);
        uriText = new Text(area, SWT.BORDER);
        uriText.setMessage("mongodb://host:27017");
        GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
        data.widthHint = 420;
        uriText.setLayoutData(data);
        // The file radio is not kept in a field. okPressed checks only the URI radio, so the file
        // path is used whenever that radio is not selected.
        new Button(area, SWT.RADIO).setText("From file:");
        fileText = new Text(area, SWT.BORDER);
        fileText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Button browse = new Button(area, SWT.PUSH);
        browse.setText("Browse...");
        browse.addListener(SWT.Selection, e -> {
            FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
            dialog.setFilterExtensions(new String[] {"*.xml", "*.*"});
            String file = dialog.open();
            if (file != null) fileText.setText(file);
        });
        // With no target folder the label is left empty.
        new Label(area, SWT.NONE).setText(folder == null ? "" : "Into folder: " + folder.getName());
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "Import", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void okPressed() {
        UUID parentId = folder == null ? null : folder.getId();
        try {
            if (fromUri.getSelection()) {
                // A string that cannot be parsed throws here, before the dialog closes, so the
                // error is shown and the user can correct the string.
                ConnectionConfig config = ConnectionStringParser.toConfig(uriText.getText());
                config.setParentId(parentId);
                // The settings keep the trimmed string, while the parser was given the text as
                // typed.
                ConnectionSettings settings = new ConnectionSettings(uriText.getText().trim());
                // The dialog is closed before the manager receives the config and settings.
                super.okPressed();
                ((ConnectionManager) manager).createConnectionFrom(config, settings);
                return;
            }
            List<ConnectionItem> rows = (List<ConnectionItem>) ConnectionConfig.xstream()
                    .fromXML(Files.readString(Path.of(fileText.getText().trim()), StandardCharsets.UTF_8));
            Map<UUID, UUID> ids = new HashMap<>();
            // Every old id is mapped to a new random id first, so the second pass can point a
            // child at its folder's new id whatever the order of the rows in the file.
            rows.forEach(row -> ids.put(row.getId(), UUID.randomUUID()));
            for (ConnectionItem row : rows) {
                row.setId(ids.get(row.getId()));
                // A parent found among the imported rows is replaced by its new id; any other
                // parent, including none, becomes the target folder. Example: folder A whose
                // parent Q is not in the file, and row B under A. A gets new id A2 with the target
                // folder as parent, and B gets new id B2 with parent A2.
                row.setParentId(ids.getOrDefault(row.getGroupId(), parentId));
            }
            // Rows are inserted only after all ids are rewritten, and the dialog closes only if
            // the insert returns normally.
            manager.insertAllAt(-1, rows);
            super.okPressed();
        } catch (Exception e) {
            // Any exception, such as an unreadable file or XML that does not parse, is reported
            // here and the dialog stays open.
            MessageDialogs.showError(getShell(), "Import Connections", e);
        }
    }
}
