/*
 * Fills the records table with the users the user service lists for the database, one row per user
 * with its roles. Add and edit open the user dialog, drop asks for confirmation and hands the
 * selection to the service, and each success is reported to the main window; addUser, updateUser
 * and removeUsers change the table in place.
 */
package t3.eldanex.gui.users;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection3;
import t3.utils.auth.model.UserRecord;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * The users of a database with their roles; users are added, edited and dropped through the user
 * service, and the main window tells open views about changes made elsewhere.
 */
public class UserManagerView extends RecordsView<UserRecord> {

    final UserService service;

    UserManagerView(Composite parent, Connection3 connection, String database, String userName) {
        super(parent, connection, database, userName, "User", "Roles");
        this.service = AppWindow.getInstance().getController().getUserService();
    }

    @Override
    List<UserRecord> load() {
        return service.listUsers(getConnection(), database);
    }

    @Override
    String name(UserRecord user) {
        return user.getName();
    }

    @Override
    String text(UserRecord user, int column) {
        // The second column joins the roles as name@database: read on test and dbAdmin on admin
        // give "read@test, dbAdmin@admin".
        return column == 0 ? user.getName()
                : user.getRoles().stream().map(r -> r.getName() + "@" + r.getDatabase()).collect(Collectors.joining(", "));
    }

    private void open(UserRecord user) {
        // A null user means create; for an existing one the name and roles are preset, which also
        // locks the name field.
        UserDialog dialog = new UserDialog(getShell(), user == null, service);
        dialog.setDatabase(getConnection(), database);
        if (user != null) {
            dialog.setUserName(user.getName());
            dialog.setRoles(user.getRoles());
        }
        if (dialog.open() == IDialogConstants.OK_ID) {
            if (user == null) {
                AppWindow.getInstance().addIndex(getConnection(), database, dialog.getUser());
            } else {
                // Passes the old name along with the record the dialog built.
                AppWindow.getInstance().updateIndex(getConnection(), database, user.getName(), dialog.getUser());
            }
        }
    }

    @Override
    void add() {
        open(null);
    }

    @Override
    void edit() {
        // Only the first selected user is opened.
        selected().stream().findFirst().ifPresent(this::open);
    }

    @Override
    void drop() {
        List<UserRecord> users = selected();
        if (users.isEmpty() || !MessageDialogs.confirm(getShell(), "Drop Users", "Drop " + users.size() + " user(s)?")) {
            return;
        }
        // Drops run one after another on the service's worker and the callbacks come back through
        // asyncExec; after a failure the users dropped before it are still reported as removed,
        // and then the error names the failing user.
        service.dropUsers(getConnection(), database, users,
                dropped -> AppWindow.getInstance().removeIndexes(getConnection(), database, dropped.stream().map(UserRecord::getName).toList()),
                (dropped, offender, e) -> {
                    AppWindow.getInstance().removeIndexes(getConnection(), database, dropped.stream().map(UserRecord::getName).toList());
                    MessageDialogs.showError(getShell(), "Drop Users", "Failed to drop user \"" + offender.getName() + "\"", e);
                }, getDisplay()::asyncExec);
    }

    public void addUser(UserRecord user) {
        put(user.getName(), user);
    }

    public void updateUser(String oldName, UserRecord user) {
        // Replaces the record named oldName, so a renamed user does not stay listed under its old
        // name.
        put(oldName, user);
    }

    public void removeUsers(List<String> names) {
        remove(names);
    }
}
