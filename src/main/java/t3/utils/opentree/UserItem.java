package t3.utils.opentree;

import t3.utils.auth.model.UserRecord;
import t3.utils.opentree.folders.UsersNode;

/**
 * A user of a database.
 */
public class UserItem extends NamedItem {

    private final UserRecord user;

    public UserItem(UserRecord user, UsersNode parent) {
        this(user.getName(), user, parent);
    }

    public UserItem(String name, UsersNode parent) {
        this(name, null, parent);
    }

    private UserItem(String name, UserRecord user, UsersNode parent) {
        super(name, parent);
        this.user = user;
        parent.register(this);
    }

    public UserRecord getUser() {
        return user;
    }

    /** Takes the name again from the user record after it changed. */
    public void updateLabel() {
        name = user.getName();
    }
}
