package t3.eldanex.gui.roles;

import org.eclipse.swt.widgets.Composite;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection3;
import t3.eldanex.gui.users.RoleManagerView;

/**
 * The Roles tab of a database.
 */
public class RolesTab extends RoleManagerView {

    private RolesTab(Composite parent, Connection3 connection, RoleManager roles, String database, String roleName) {
        super(parent, connection, roles, database, roleName);
    }

    /** The tab content for the database's roles; the role of the given name, if any, is selected once loaded. */
    public static RolesTab create(Composite parent, AppWindow appWindow, Connection3 connection, RoleManager roles, String database, String roleName) {
        return new RolesTab(parent, connection, roles, database, roleName);
    }
}
