package t3.utils.opentree;

import t3.utils.auth.model.RoleRecord;
import t3.utils.opentree.folders.GroupNode;

/**
 * A role of a database, built in or defined by a user.
 */
public class RoleItem extends NamedItem {

    private RoleRecord role;

    public RoleItem(RoleRecord role, GroupNode parent) {
        super(role.getName(), parent);
        this.role = role;
        parent.register(this);
    }

    public RoleRecord getRole() {
        return role;
    }

    public void setRole(RoleRecord role) {
        this.role = role;
    }
}
