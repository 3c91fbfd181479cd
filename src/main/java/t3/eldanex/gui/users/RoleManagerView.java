/*
 * Fills the records table with the roles the role manager lists for the database, showing each
 * one's name, database and whether it is built-in. Add and edit go through the role dialog and
 * drop through the user service, and successful changes go to the main window through addDocument,
 * updateDocument and removeDocuments; addRole, updateRole and removeRoles change the table in
 * place.
 */
package t3.eldanex.gui.users;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection3;
import t3.eldanex.gui.roles.RoleManager;
import t3.eldanex.gui.users.roles.EditMode;
import t3.eldanex.gui.users.roles.UserEditDialog;
import t3.utils.auth.model.RoleRecord;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.security.principal.PrincipalType;

/**
 * The roles of a database, built-in ones included; user-defined roles are added, edited and
 * dropped, built-in ones only viewed.
 */
public class RoleManagerView extends RecordsView<RoleRecord> {

    final RoleManager roles;
    /**
     * Read from the main window's controller once, when the view is built.
     */
    final UserService service = AppWindow.getInstance().getController().getUserService();

    protected RoleManagerView(Composite parent, Connection3 connection, RoleManager roles, String database, String roleName) {
        super(parent, connection, database, roleName, "Role", "Database", "Type");
        this.roles = roles;
    }

    @Override
    List<RoleRecord> load() {
        return roles.listRoles(getConnection(), database);
    }

    @Override
    String name(RoleRecord role) {
        return role.getName();
    }

    @Override
    String text(RoleRecord role, int column) {
        // The third column shows built-in for BUILTIN roles and user-defined for every other type.
        return column == 0 ? role.getName() : column == 1 ? role.getDatabase() : role.getType() == PrincipalType.BUILTIN ? "built-in" : "user-defined";
    }

    private void open(RoleRecord role, EditMode mode) {
        UserEditDialog dialog = new UserEditDialog(getShell(), service, mode);
        dialog.setConnection(getConnection());
        dialog.setRole(role);
        // A viewed role is never saved, so only OK in add or edit mode is reported;
        // dialog.getRole() then holds the saved name and database.
        if (dialog.open() == IDialogConstants.OK_ID && mode != EditMode.VIEW_2_6) {
            if (mode == EditMode.ADD_NEW_2_6) {
                AppWindow.getInstance().addDocument(getConnection(), database, dialog.getRole());
            } else {
                AppWindow.getInstance().updateDocument(getConnection(), database, dialog.getRole());
            }
        }
    }

    @Override
    void add() {
        // Starts from an empty name in this database; the dialog lets the name be typed only in
        // add mode.
        open(new RoleRecord("", database), EditMode.ADD_NEW_2_6);
    }

    @Override
    void edit() {
        // Only the first selected role opens: USER roles open for editing, any other type
        // read-only.
        selected().stream().findFirst().ifPresent(r -> open(r, r.getType() == PrincipalType.USER ? EditMode.EDIT_2_6 : EditMode.VIEW_2_6));
    }

    @Override
    void drop() {
        // Built-in roles are left out without a message; the confirmation counts only the
        // user-defined ones, and with none chosen nothing is asked.
        List<RoleRecord> chosen = selected().stream().filter(r -> r.getType() == PrincipalType.USER).toList();
        if (chosen.isEmpty() || !MessageDialogs.confirm(getShell(), "Remove Roles", "Remove " + chosen.size() + " role(s)?")) {
            return;
        }
        // Each role is dropped in its own database on the service's worker, and both callbacks
        // come back through asyncExec; on failure the roles dropped before the failing one are
        // still removed from the main window before the error is shown.
        service.dropRoles(getConnection(), chosen,
                dropped -> AppWindow.getInstance().removeDocuments(getConnection(), database, dropped.stream().map(RoleRecord::getName).toList()),
                (dropped, offender, e) -> {
                    AppWindow.getInstance().removeDocuments(getConnection(), database, dropped.stream().map(RoleRecord::getName).toList());
                    MessageDialogs.showError(getShell(), "Remove Roles", "Failed to remove role \"" + offender.getName() + "\"", e);
                }, getDisplay()::asyncExec);
    }

    public void addRole(RoleRecord role) {
        put(role.getName(), role);
    }

    public void updateRole(RoleRecord role) {
        put(role.getName(), role);
    }

    public void removeRoles(List<String> names) {
        remove(names);
    }
}
