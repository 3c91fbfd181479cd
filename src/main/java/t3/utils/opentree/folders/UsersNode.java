/*
 * Lists the users of its database through the user service of the main window's controller.
 * Background is true, so the first getItems call loads it on a separate thread.
 */
package t3.utils.opentree.folders;

import app.eldanex.gui.AppWindow;
import t3.utils.auth.model.UserRecord;
import t3.utils.opentree.DatabaseNode;
import t3.utils.opentree.UserItem;

/**
 * The users folder of a database.
 */
public class UsersNode extends ConnectionHost<UserItem> {

    public UsersNode(DatabaseNode database) {
        super(database, "Users", true);
    }

    @Override
    protected void load() {
        for (Object user : AppWindow.getInstance().getController().getUserService().listUsers(getConnection(), getDatabaseName())) {
            // Each entry is cast to UserRecord; any other type throws, and resetItems logs that
            // and ends the load.
            new UserItem((UserRecord) user, this);
        }
    }

    @Override
    protected UserItem createItem(String name) {
        return new UserItem(name, this);
    }
}
