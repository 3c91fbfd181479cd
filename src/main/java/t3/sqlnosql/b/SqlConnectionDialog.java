/*
 * Builds a two-column form of labelled fields for a new SQL connection and turns it into
 * ConnectionSettings on OK. The type combo lists every SqlFormat in declaration order, so its
 * selection index maps straight back to the enum constant. Changing the type resets the port to
 * that format's default and enables the service name and role fields only for Oracle. okPressed
 * reads all fields into new settings before closing, and getResult hands them out afterwards.
 */
package t3.sqlnosql.b;

import org.apache.commons.lang3.math.NumberUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.sqlnosql.SqlFormat;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;

/**
 * Enters a new SQL connection: its name, type, server, user, password and database, and for Oracle
 * its service name and role.
 */
public class SqlConnectionDialog extends Dialog {

    private Text name, host, port, user, password, database, serviceName;
    private Combo format, role;
    /**
     * Filled only by okPressed.
     */
    private ConnectionSettings result;

    public SqlConnectionDialog(Shell shell) {
        super(shell);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("New SQL Connection");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(LayoutBuilder.create().columns(2).build());
        name = text(area, "Name:", "", SWT.NONE);
        new Label(area, SWT.NONE).setText("Type:");
        format = new Combo(area, SWT.READ_ONLY);
        for (SqlFormat f : SqlFormat.values()) {
            format.add(f.getDisplayName());
        }
        format.select(0);
        // The listener uses port, serviceName and role, which are created further down; it runs
        // only on a user's selection, after the whole area exists.
        format.addListener(SWT.Selection, e -> {
            port.setText(String.valueOf(selectedFormat().getDefaultPort()));
            serviceName.setEnabled(selectedFormat().isOracle());
            role.setEnabled(selectedFormat().isOracle());
        });
        host = text(area, "Host:", "localhost", SWT.NONE);
        // The port starts at the default of the format at index 0.
        port = text(area, "Port:", String.valueOf(selectedFormat().getDefaultPort()), SWT.NONE);
        user = text(area, "User:", "", SWT.NONE);
        password = text(area, "Password:", "", SWT.PASSWORD);
        database = text(area, "Database:", "", SWT.NONE);
        serviceName = text(area, "Service name:", "", SWT.NONE);
        new Label(area, SWT.NONE).setText("Role:");
        role = new Combo(area, SWT.READ_ONLY);
        for (ConnectionSettings.Role r : ConnectionSettings.Role.values()) {
            role.add(r.name());
        }
        role.select(0);
        // Sets the initial enablement here, since the programmatic select(0) does not fire the
        // listener.
        serviceName.setEnabled(selectedFormat().isOracle());
        role.setEnabled(selectedFormat().isOracle());
        return area;
    }

    private Text text(Composite parent, String label, String value, int style) {
        new Label(parent, SWT.NONE).setText(label);
        Text text = new Text(parent, SWT.BORDER | style);
        text.setText(value);
        // Each field grabs spare width and asks for 300 pixels.
        text.setLayoutData(LayoutDataBuilder.create().grab(true, false).hint(300, SWT.DEFAULT).build());
        return text;
    }

    private SqlFormat selectedFormat() {
        return SqlFormat.values()[format.getSelectionIndex()];
    }

    @Override
    protected void okPressed() {
        ConnectionSettings settings = new ConnectionSettings();
        // A blank name falls back to the trimmed host, e.g. an empty name with host db1 names the
        // connection db1.
        settings.setName(name.getText().isBlank() ? host.getText().trim() : name.getText().trim());
        settings.setFormat(selectedFormat());
        settings.setHost(host.getText().trim());
        // Text that is not a number gives the format's default port, e.g. abc yields the same port
        // the type combo put in.
        settings.setPort(NumberUtils.toInt(port.getText().trim(), selectedFormat().getDefaultPort()));
        settings.setUsername(user.getText().trim());
        // The password is not trimmed, so leading and trailing spaces are kept.
        settings.setSecret(new Secret(password.getText()));
        settings.setDatabaseName(database.getText().trim());
        // Service name and role are stored only for Oracle; other formats keep null and NORMAL.
        if (selectedFormat().isOracle()) {
            settings.setServiceName(serviceName.getText().trim());
            settings.setRole(ConnectionSettings.Role.values()[role.getSelectionIndex()]);
        }
        result = settings;
        super.okPressed();
    }

    /** The connection entered, or null when cancelled. */
    public ConnectionSettings getResult() {
        return result;
    }
}
