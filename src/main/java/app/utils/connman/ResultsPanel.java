/*
 * Edits one connection in a tabbed dialog. setConnection copies the given connection into result,
 * and createDialogArea fills the widgets from that copy. Save reads every widget back into a
 * further copy, which replaces result only when all fields parse and the optional save validator
 * agrees. After the dialog closes, applyChanges uses the folder text captured on Save to place
 * result, and getResult and getCreated give the edited connection and any folder made for it. Test
 * Connection reads the fields the same way into a throwaway copy and opens it through the manager
 * with a progress dialog.
 */
package app.utils.connman;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import t3.utils.connman.hosts.HostParseException;
import t3.utils.connman.hosts.HostPort;
import t3.utils.gui.dialogs.BaseDialog;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.security.credentials.EncryptedCredentials;

/**
 * The editor of one connection: name, folder, servers, sign-in, TLS, SSH tunnel, proxy and read options. It edits a
 * copy; OK keeps the copy as the result, and a folder name that doesn't exist yet becomes a new
 * folder.
 */
public class ResultsPanel extends BaseDialog {
    /**
     * This id differs from the OK and Cancel ids, so buttonPressed sends it to testConnection, and
     * the other buttons get the default handling.
     */
    private static final int TEST_ID = IDialogConstants.CLIENT_ID + 1;
    /**
     * Shown as the first folder choice; applyChanges treats it, like an empty text, as no parent.
     */
    private static final String ROOT = "<root level>";
    /**
     * The order matters: showServer selects by ConnectionKind ordinal and readFields indexes
     * ConnectionKind.values() by the selection, so these labels must stay in the enum's order.
     */
    private static final String[] KINDS = {"Standalone", "Replica Set", "Sharded Cluster", "DNS Seedlist (SRV)"};
    /**
     * The same rule holds for AuthMechanism: the combo index is the enum ordinal in both
     * directions.
     */
    private static final String[] AUTH = {"None", "SCRAM-SHA-1", "SCRAM-SHA-256", "LDAP", "Kerberos", "X.509", "AWS IAM"};

    private final ConnectionManager manager;
    private final String enteredName;
    /**
     * Holds the folders that applyChanges made for names not found in folders; the caller has to
     * save them along with the result.
     */
    private final List<ConnectionConfig> created = new ArrayList<>();
    /**
     * Kept only to compare colors against result in isColorChanged.
     */
    private ConnectionConfig original = new ConnectionConfig();
    /**
     * This is the working copy; only a Save whose fields all parse and pass the validator replaces
     * it.
     */
    private ConnectionConfig result = new ConnectionConfig();
    private List<ConnectionItem> folders = new ArrayList<>();
    private BooleanSupplier saveValidator;
    /**
     * Text put in the URI box when the dialog opens.
     */
    private String uri = "";
    /**
     * The folder text is read from the combo on Save and kept here, because applyChanges runs
     * after the dialog has closed.
     */
    private String folderName = ROOT;

    private Text nameText, uriText, hostsText, setText, userText, passwordText, authDbText, caText, certText;
    private Text sshHostText, sshPortText, sshUserText, sshPasswordText, sshKeyText, sshPassphraseText;
    private Text proxyHostText, proxyPortText, proxyUserText, proxyPasswordText;
    private Combo folderCombo, kindCombo, authCombo, readCombo;
    private Button tlsCheck, invalidHostsCheck, readOnlyCheck, sshCheck, proxyCheck;

    public ResultsPanel(Shell shell, ConnectionManager manager) {
        this(shell, manager, null);
    }

    /**
     * A non-null enteredName replaces the name of any connection passed to setConnection later.
     */
    public ResultsPanel(Shell shell, ConnectionManager manager, String enteredName) {
        super(shell);
        this.manager = manager;
        this.enteredName = enteredName;
    }

    public void setTitle(String title) {
        setDialogTitle(title);
    }

    /**
     * @throws IllegalArgumentException for a folder
     */
    public void setConnection(ConnectionConfig connection) {
        if (connection.isFolder()) throw new IllegalArgumentException("'" + connection.getName() + "' is a folder, not a connection.");
        original = connection;
        // Edits go to a copy, so Cancel leaves the caller's connection untouched.
        result = new ConnectionConfig(connection);
        if (enteredName != null) result.setName(enteredName);
    }

    public void setInitialValues(ConnectionConfig connection, ConnectionSettings settings) {
        // setConnection must run first: it replaces result, and it throws for a folder before uri
        // is set.
        setConnection(connection);
        uri = settings.uri();
    }

    public void setFolders(List folders) {
        // The list is copied, so later changes to the caller's list don't change the folder
        // choices.
        this.folders = new ArrayList<>(folders);
    }

    /**
     * Asked when the user saves; false keeps the editor open
     */
    public void setSaveValidator(BooleanSupplier saveValidator) {
        this.saveValidator = saveValidator;
    }

    public ConnectionConfig getResult() {
        return result;
    }

    public List<ConnectionConfig> getCreated() {
        return created;
    }

    public boolean isColorChanged() {
        return !original.colors.equals(result.colors);
    }

    /**
     * Puts the result into the folder chosen; a new folder name creates the folder.
     */
    public void applyChanges() {
        String folder = folderName;
        // An empty text and ROOT both mean the top level.
        if (folder.isEmpty() || folder.equals(ROOT)) {
            result.setParentId(null);
            return;
        }
        // Folders are matched by exact name, and with duplicate names the first one wins. For
        // example, "Prod" with no folder of that name gives a new folder "Prod" in created, with
        // result's current group id as its parent, and result then points at the new folder's id.
        ConnectionItem existing = folders.stream().filter(f -> f.getName().equals(folder)).findFirst().orElse(null);
        if (existing == null) {
            ConnectionConfig newFolder = new ConnectionConfig();
            newFolder.setName(folder);
            newFolder.setFolder(true);
            newFolder.setParentId(result.getGroupId());
            created.add(newFolder);
            existing = newFolder;
        }
        result.setParentId(existing.getId());
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(new GridLayout(3, false));
        nameText = text(area, "Name:", result.getName());
        folderCombo = combo(area, "Folder:", SWT.DROP_DOWN);
        folderCombo.add(ROOT);
        folders.forEach(f -> folderCombo.add(f.getName()));
        // The combo starts on the folder whose id equals result's group id, or on ROOT when none
        // matches, for example for a connection at the top level.
        ConnectionItem current = folders.stream().filter(f -> Objects.equals(f.getId(), result.getGroupId())).findFirst().orElse(null);
        folderCombo.setText(current == null ? ROOT : current.getName());
        // While a save validator is set, the folder can't be changed here.
        folderCombo.setEnabled(saveValidator == null);
        uriText = text(area, "URI:", uri);
        uriText.setMessage("mongodb://user@host:27017/?authSource=admin");
        ((GridData) uriText.getLayoutData()).horizontalSpan = 1;
        // The URI text was narrowed to one column above, so this button takes the third column of
        // the area.
        Button fromUri = new Button(area, SWT.PUSH);
        fromUri.setText("From URI");
        fromUri.addListener(SWT.Selection, e -> readUri());

        TabFolder tabs = new TabFolder(area, SWT.TOP);
        tabs.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
        Composite server = tab(tabs, "Server");
        kindCombo = combo(server, "Connection type:", SWT.READ_ONLY);
        kindCombo.setItems(KINDS);
        hostsText = text(server, "Server(s):", "");
        hostsText.setToolTipText("host:port; for a replica set or sharded cluster a comma-separated list; for a DNS seedlist the SRV host");
        setText = text(server, "Replica set name:", "");
        Composite auth = tab(tabs, "Authentication");
        authCombo = combo(auth, "Mode:", SWT.READ_ONLY);
        authCombo.setItems(AUTH);
        userText = text(auth, "User name:", result.getUser());
        passwordText = text(auth, "Password:", "");
        passwordText.setEchoChar('*');
        authDbText = text(auth, "Authentication DB:", result.getDatabase());
        Composite tls = tab(tabs, "TLS");
        tlsCheck = check(tls, "Use TLS to connect", result.useSsl);
        caText = text(tls, "Root CA file:", result.rootCaCertPath);
        certText = text(tls, "Client certificate:", result.clientCertPath);
        invalidHostsCheck = check(tls, "Allow invalid host names", result.sslAllowInvalidHostnames);
        Composite ssh = tab(tabs, "SSH");
        SshSettings sshSettings = result.getSshSettings();
        sshCheck = check(ssh, "Use SSH tunnel to connect", sshSettings.isSet());
        sshHostText = text(ssh, "SSH host:", sshSettings.getHost());
        sshPortText = text(ssh, "SSH port:", String.valueOf(sshSettings.getPort()));
        sshUserText = text(ssh, "SSH user name:", sshSettings.getUser());
        sshPasswordText = text(ssh, "SSH password:", sshSettings.getPassword().getPlainText());
        sshPasswordText.setEchoChar('*');
        sshKeyText = text(ssh, "Private key file:", sshSettings.getPrivateKeyPath());
        sshPassphraseText = text(ssh, "Passphrase:", sshSettings.getPassphrase().getPlainText());
        sshPassphraseText.setEchoChar('*');
        Composite proxy = tab(tabs, "Proxy");
        ProxySettings proxySettings = result.getProxySettings();
        proxyCheck = check(proxy, "Connect through a SOCKS5 proxy", proxySettings.isEnabled());
        proxyHostText = text(proxy, "Proxy host:", proxySettings.getHost());
        proxyPortText = text(proxy, "Proxy port:", String.valueOf(proxySettings.getPort()));
        proxyUserText = text(proxy, "Proxy user name:", proxySettings.getUsername());
        proxyPasswordText = text(proxy, "Proxy password:", proxySettings.getPassword().getPlainText());
        proxyPasswordText.setEchoChar('*');
        Composite options = tab(tabs, "Options");
        readCombo = combo(options, "Read preference:", SWT.READ_ONLY);
        // The items are added in ReadPreference.values() order with the driver's names, so the
        // selection index equals the ordinal that showServer selects and readFields reads back.
        for (ReadPreference preference : ReadPreference.values()) readCombo.add(preference.toDriverPreference().getName());
        readOnlyCheck = check(options, "Read-only connection", result.readLock);
        // The server, sign-in and option fields get their real values here, through the same path
        // readUri uses.
        showServer(result);
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, TEST_ID, "Test Connection", false);
        createButton(parent, IDialogConstants.OK_ID, "Save", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId == TEST_ID) testConnection();
        else super.buttonPressed(buttonId);
    }

    @Override
    protected void okPressed() {
        // The fields are read into a copy, so a failure partway through leaves result as it was.
        ConnectionConfig edited = new ConnectionConfig(result);
        try {
            // Any IllegalArgumentException from reading, including a bad port, is shown here and
            // the editor stays open.
            readFields(edited);
        } catch (IllegalArgumentException e) {
            MessageDialogs.showError(getShell(), "Invalid connection", e.getMessage());
            return;
        }
        ConnectionConfig before = result;
        // result and folderName are set before the validator runs, so a validator that reads
        // getResult sees the edited copy.
        result = edited;
        folderName = folderCombo.getText().trim();
        if (saveValidator != null && !saveValidator.getAsBoolean()) {
            // A refused save restores the previous result; folderName keeps the new text.
            result = before;
            return;
        }
        super.okPressed();
    }

    /**
     * Fills the server, sign-in and option fields from the connection
     */
    private void showServer(ConnectionConfig c) {
        // Selecting by ordinal relies on KINDS and AUTH being in enum order.
        kindCombo.select(c.getServerKind().ordinal());
        // A DNS seedlist shows the SRV host and its replica set; every other kind shows the
        // address list and replicaSet.
        hostsText.setText(c.getServerKind() == ConnectionKind.DNS_SEEDLIST ? c.srvServer : c.getAddress(true));
        setText.setText(c.getServerKind() == ConnectionKind.DNS_SEEDLIST ? c.srvReplicaSet : c.replicaSet);
        authCombo.select(c.getAuthenticationMode().ordinal());
        userText.setText(c.getUser());
        passwordText.setText(c.getAuthSettings().getPassword().getPlainText());
        authDbText.setText(c.getDatabase());
        tlsCheck.setSelection(c.useSsl);
        invalidHostsCheck.setSelection(c.sslAllowInvalidHostnames);
        readCombo.select(c.getReadPreferenceSettings().getPreference().ordinal());
    }

    private void readUri() {
        try {
            // The parsed config only fills the widgets. result changes only on Save, and fields
            // that showServer doesn't set, such as the TLS files, SSH and proxy, keep what they
            // hold.
            ConnectionConfig parsed = ConnectionStringParser.toConfig(uriText.getText());
            showServer(parsed);
            // An existing name is kept; only a blank name takes the parsed one.
            if (nameText.getText().isBlank()) nameText.setText(parsed.getName());
        } catch (IllegalArgumentException e) {
            MessageDialogs.showError(getShell(), "Invalid URI", e.getMessage());
        }
    }

    /**
     * @throws IllegalArgumentException when a server address is not valid
     */
    private void readFields(ConnectionConfig c) {
        // c can be left half filled when a later check throws, so both callers pass a throwaway
        // copy.
        if (nameText.getText().isBlank()) throw new IllegalArgumentException("Please enter a name for the connection.");
        c.setName(nameText.getText().trim());
        ConnectionKind kind = ConnectionKind.values()[kindCombo.getSelectionIndex()];
        c.setKind(kind);
        // Only a DNS seedlist uses the SRV type; every other kind is STANDARD.
        c.setType(kind == ConnectionKind.DNS_SEEDLIST ? ConnectionType.SRV : ConnectionType.STANDARD);
        String hosts = hostsText.getText().trim();
        ReadPreference preference = ReadPreference.values()[readCombo.getSelectionIndex()];
        if (kind == ConnectionKind.DNS_SEEDLIST) {
            if (hosts.isEmpty()) throw new IllegalArgumentException("Please enter the DNS seedlist host.");
            c.srvServer = hosts;
            c.srvReplicaSet = setText.getText().trim();
            c.srvReadPreference = preference;
        } else if (kind == ConnectionKind.STANDALONE) {
            try {
                // HostParseException is rewrapped as IllegalArgumentException, so callers show its
                // message like the other input errors.
                c.setStandaloneAddress(HostPort.parse(hosts));
            } catch (HostParseException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
            c.readPreference = preference;
        } else {
            // splitHosts splits the comma-separated list, and an empty result is refused just
            // after.
            c.setHosts(ConnectionStringParser.splitHosts(hosts).toArray(new HostPort[0]));
            if (c.getHostAddresses().isEmpty()) throw new IllegalArgumentException("Please enter at least one server.");
            c.replicaSet = setText.getText().trim();
            c.readPreference = preference;
            // Replica sets and sharded clusters share this branch, so both read preference fields
            // get the selection.
            c.shardedClusterReadPreference = preference;
        }
        c.authenticationMode = AuthMechanism.values()[authCombo.getSelectionIndex()];
        c.setUsername(userText.getText().trim());
        // An empty password box clears the stored password instead of keeping the old one.
        if (passwordText.getText().isEmpty()) c.getAuthSettings().setPassword(null);
        else c.setPassword(passwordText.getText().toCharArray(), true);
        c.authSettings.setDatabase(authDbText.getText().trim());
        c.useSsl = tlsCheck.getSelection();
        c.rootCaCertPath = caText.getText().trim();
        c.clientCertPath = certText.getText().trim();
        c.sslAllowInvalidHostnames = invalidHostsCheck.getSelection();
        c.sshSettings.enabled = sshCheck.getSelection();
        c.sshSettings.host = sshHostText.getText().trim();
        // A port such as "22x" makes parseInt throw NumberFormatException, a subclass of
        // IllegalArgumentException, so the callers' catch shows it.
        c.sshSettings.port = Integer.parseInt(sshPortText.getText().trim());
        c.sshSettings.user = sshUserText.getText().trim();
        c.sshSettings.password = credentials(sshPasswordText);
        c.sshSettings.privateKeyPath = sshKeyText.getText().trim();
        c.sshSettings.passphrase = credentials(sshPassphraseText);
        c.proxySettings.enabled = proxyCheck.getSelection();
        c.proxySettings.host = proxyHostText.getText().trim();
        c.proxySettings.port = Integer.parseInt(proxyPortText.getText().trim());
        c.proxySettings.username = proxyUserText.getText().trim();
        c.proxySettings.password = credentials(proxyPasswordText);
        c.readLock = readOnlyCheck.getSelection();
    }

    private void testConnection() {
        // The test works on its own copy, so testing never changes result, even when the fields
        // are valid.
        ConnectionConfig test = new ConnectionConfig(result);
        try {
            readFields(test);
        } catch (IllegalArgumentException e) {
            MessageDialogs.showError(getShell(), "Invalid connection", e.getMessage());
            return;
        }
        ProgressDialog progress = new ProgressDialog(getShell());
        progress.setConnection(test);
        ListenableFuture future = manager.openConnection(test, ConnectionSource.TEST_CONNECTION, progress);
        // A null future means no connect was started, so no progress dialog is opened.
        if (future == null) return;
        // Runs on the thread that completes the future, because of the direct executor. It closes
        // the session the test opened; a failed connect makes get throw, and that is ignored here.
        future.addListener(() -> {
            try {
                manager.closeConnection((Connection3) future.get());
            } catch (Exception e) {
                // a failed test was already shown by the progress dialog
            }
        }, MoreExecutors.directExecutor());
        // The listener is added before this call, so the session is closed even when the connect
        // ends while the dialog is still open.
        progress.open();
    }

    /** The text as a password encrypted with the current key; empty text is no password */
    private static EncryptedCredentials credentials(Text text) {
        return text.getText().isEmpty() ? new EncryptedCredentials() : new EncryptedCredentials(text.getText().toCharArray());
    }

    private static Composite tab(TabFolder tabs, String title) {
        Composite page = new Composite(tabs, SWT.NONE);
        // Two columns per page: a label and its field on each row.
        page.setLayout(new GridLayout(2, false));
        TabItem item = new TabItem(tabs, SWT.NONE);
        item.setText(title);
        item.setControl(page);
        return page;
    }

    private static Text text(Composite parent, String label, String value) {
        new Label(parent, SWT.NONE).setText(label);
        Text text = new Text(parent, SWT.BORDER);
        text.setText(value == null ? "" : value);
        // The field spans every column except the label's: 2 in the three-column main area, 1 in
        // the two-column tab pages.
        GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false, ((GridLayout) parent.getLayout()).numColumns - 1, 1);
        data.widthHint = 360;
        text.setLayoutData(data);
        return text;
    }

    private static Combo combo(Composite parent, String label, int style) {
        new Label(parent, SWT.NONE).setText(label);
        Combo combo = new Combo(parent, style);
        combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, ((GridLayout) parent.getLayout()).numColumns - 1, 1));
        return combo;
    }

    private static Button check(Composite parent, String label, boolean selected) {
        Button check = new Button(parent, SWT.CHECK);
        check.setText(label);
        check.setSelection(selected);
        // Checkboxes have no label cell, so they span both columns of a tab page.
        check.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        return check;
    }
}
