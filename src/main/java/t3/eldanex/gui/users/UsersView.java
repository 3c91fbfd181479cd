package t3.eldanex.gui.users;

import org.eclipse.swt.widgets.Composite;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection3;

/**
 * The Users tab of a database.
 */
public class UsersView extends UserManagerView {

    private UsersView(Composite parent, Connection3 connection, String database, String userName) {
        super(parent, connection, database, userName);
    }

    /** The tab content for the database's users; the user of the given name, if any, is selected once loaded. */
    public static UsersView createFor(Composite parent, AppWindow appWindow, Connection3 connection, String database, String userName) {
        return new UsersView(parent, connection, database, userName);
    }
}
