/*
 * Shows a connection string in a read-only box and copies it to the clipboard. When both a
 * connection and a manager were set beforehand, the dialog also offers three check boxes and
 * rebuilds the string from the manager whenever one changes. The choices are stored in the
 * settings key. Without a connection or manager it shows the text given to setUri as it is. The
 * setters only take effect if they are called before the dialog area is created.
 */
package app.utils.connman;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.Clipboard;
import t3.utils.gui.dialogs.BaseDialog;
import t3.utils.settings.SettingsKey;

/**
 * Shows the connection string of a connection to copy. For a saved connection the user chooses
 * whether the user name, the password and the authentication database go into it; the choices
 * are kept in the settings given.
 */
public class UriDialog extends BaseDialog {
    /**
     * One past CLIENT_ID, so the copy button's id cannot clash with the standard JFace ids;
     * buttonPressed uses it to tell copy apart from close.
     */
    private static final int COPY_ID = IDialogConstants.CLIENT_ID + 1;
    private final boolean closeOnCopy;
    private ConnectionItem connection;
    private ConnectionManagerBase manager;
    /**
     * Shown as is only when there are no check boxes; with check boxes, update() replaces it with
     * the manager's formatted string.
     */
    private String uri = "";
    private SettingsKey settings;
    private Text uriText;
    private Button userCheck, passwordCheck, dbCheck;

    /**
     * @param closeOnCopy close the dialog once the string was copied
     */
    public UriDialog(Shell shell, boolean closeOnCopy) {
        super(shell);
        this.closeOnCopy = closeOnCopy;
    }

    public void setTitle(String title) {
        setDialogTitle(title);
    }

    public void setConnection(ConnectionItem connection) {
        this.connection = connection;
    }

    public void setManager(ConnectionManagerBase manager) {
        this.manager = manager;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setSettings(SettingsKey settings) {
        this.settings = settings;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        uriText = new Text(area, SWT.BORDER | SWT.READ_ONLY | SWT.WRAP | SWT.MULTI);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        data.widthHint = 520;
        data.heightHint = 60;
        uriText.setLayoutData(data);
        // Both are needed because update() calls manager.formatItem on the connection; if either
        // is missing, no boxes are made and the plain uri is shown.
        if (connection != null && manager != null) {
            userCheck = check(area, "Include user name", "uri.user");
            passwordCheck = check(area, "Include password", "uri.password");
            dbCheck = check(area, "Include the authentication database in the path", "uri.db");
        }
        update();
        return area;
    }

    private Button check(Composite parent, String text, String key) {
        Button check = new Button(parent, SWT.CHECK);
        check.setText(text);
        // With no settings, or a key not stored yet, the box starts checked because the default
        // passed is true.
        check.setSelection(settings == null || settings.getBoolean(key, true));
        check.addListener(SWT.Selection, e -> {
            // Each click is stored at once, so the next dialog opened with the same settings
            // starts with the same choices.
            if (settings != null) settings.putBoolean(key, check.getSelection());
            update();
        });
        return check;
    }

    private void update() {
        // All three boxes are created together, so userCheck being non-null means passwordCheck
        // and dbCheck exist too.
        if (userCheck != null) {
            // The password can only be chosen while the user name is included.
            passwordCheck.setEnabled(userCheck.getSelection());
            // The password and user boxes are passed negated and the database box as is; with user
            // and database checked and password unchecked, the call is formatItem(connection,
            // true, false, true, false).
            uri = manager.formatItem(connection, !passwordCheck.getSelection(), !userCheck.getSelection(), dbCheck.getSelection(), false);
        }
        // A null uri shows as an empty box.
        uriText.setText(uri == null ? "" : uri);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Copy is the default button, so pressing Enter copies.
        createButton(parent, COPY_ID, "Copy to Clipboard", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // Any other button, here only Close with CANCEL_ID, goes to the base handling.
        if (buttonId != COPY_ID) {
            super.buttonPressed(buttonId);
            return;
        }
        // Copies the text as displayed, so it matches the current check box choices.
        Clipboard.copyText(uriText.getText());
        if (closeOnCopy) close();
    }
}
