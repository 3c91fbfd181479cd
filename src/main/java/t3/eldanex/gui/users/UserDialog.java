/*
 * Edits a user through a name field, a password field and a check list of roles, and on OK asks
 * the user service to create or update the user. The caller sets the connection and database, and
 * for an existing user its name and roles, before open, because the title and the role list are
 * built from them. After a successful OK, getUser returns a record with the entered name and the
 * checked roles; a failed save shows the error and leaves the dialog open for another try.
 */
package t3.eldanex.gui.users;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import app.utils.connman.Connection3;
import t3.eldanex.gui.roles.RoleManager;
import t3.utils.auth.model.RoleRecord;
import t3.utils.auth.model.UserRecord;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * Adds a user to a database or changes a user's roles and password. OK runs the command and keeps
 * the dialog open when it fails.
 */
public class UserDialog extends Dialog {

    private final boolean create;
    private final UserService service;
    private Connection3 connection;
    private String database;
    private String userName = "";
    /**
     * Roles already granted; they start checked and head the list.
     */
    private List<RoleRecord> roles = new ArrayList<>();
    private Text nameText;
    private Text passwordText;
    private CheckboxTableViewer rolesViewer;
    private UserRecord user;

    public UserDialog(Shell shell, boolean create, UserService service) {
        super(shell);
        this.create = create;
        this.service = service;
    }

    public void setDatabase(Connection3 connection, String database) {
        this.connection = connection;
        this.database = database;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setRoles(List<RoleRecord> roles) {
        // Copied, so later changes to the caller's list do not reach the dialog.
        this.roles = new ArrayList<>(roles);
    }

    public UserRecord getUser() {
        return user;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText((create ? "Add User to " : "Edit User of ") + database);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(LayoutBuilder.create().columns(2).build());
        new Label(area, SWT.NONE).setText("User name:");
        nameText = new Text(area, SWT.BORDER);
        nameText.setText(userName);
        // The name can be changed only when creating or when no name was given.
        nameText.setEditable(create || userName.isEmpty());
        nameText.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        new Label(area, SWT.NONE).setText(create ? "Password:" : "New password:");
        passwordText = new Text(area, SWT.BORDER | SWT.PASSWORD);
        passwordText.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        new Label(area, SWT.NONE).setText("Roles:");
        rolesViewer = CheckboxTableViewer.newCheckList(area, SWT.BORDER);
        rolesViewer.getTable().setLayoutData(LayoutDataBuilder.create().grab(true, true).hint(350, 250).build());
        rolesViewer.setContentProvider(ArrayContentProvider.getInstance());
        rolesViewer.setLabelProvider(LabelProvider.createTextProvider(r -> ((RoleRecord) r).getName() + " (" + ((RoleRecord) r).getDatabase() + ")"));
        Set<String> granted = new LinkedHashSet<>();
        // Roles are matched by name@database, so read@test and read@admin stay two separate
        // entries.
        roles.forEach(r -> granted.add(r.getName() + "@" + r.getDatabase()));
        List<RoleRecord> all = new ArrayList<>(roles);
        try {
            // Appends the database's listed roles that are not already granted, so none appears
            // twice; if listing fails, the warning is logged and only the granted roles are
            // offered.
            new RoleManager().listRoles(connection, database).stream().filter(r -> !granted.contains(r.getName() + "@" + r.getDatabase())).forEach(all::add);
        } catch (RuntimeException e) {
            Logger.warn(e, "Cannot list the roles of {}", database);
        }
        rolesViewer.setInput(all);
        // Checks the very objects placed in the input, so the granted roles show as checked.
        rolesViewer.setCheckedElements(roles.toArray());
        return area;
    }

    @Override
    protected void okPressed() {
        List<RoleRecord> chosen = new ArrayList<>();
        for (Object role : rolesViewer.getCheckedElements()) {
            chosen.add((RoleRecord) role);
        }
        // Only the name is trimmed; the password is sent as typed, and an empty one leaves pwd out
        // of the command.
        String name = nameText.getText().trim();
        try {
            service.saveUser(connection, database, name, passwordText.getText(), chosen, create);
        } catch (RuntimeException e) {
            MessageDialogs.showError(getShell(), create ? "Add User" : "Edit User", e);
            // Returning before super.okPressed keeps the dialog open and leaves user unset.
            return;
        }
        // The record carries the checked roles, not what the server reports back.
        user = new UserRecord(name, chosen);
        super.okPressed();
    }
}
