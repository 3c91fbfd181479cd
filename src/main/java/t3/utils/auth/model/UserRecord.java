package t3.utils.auth.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A user of a database with the roles granted to it.
 */
public class UserRecord {

    private String name;
    private List<RoleRecord> roles;

    public UserRecord(String name, List<RoleRecord> roles) {
        this.name = name;
        this.roles = new ArrayList<>(roles);
    }

    public String getName() {
        return name;
    }

    public List<RoleRecord> getRoles() {
        return roles;
    }

    /** Takes over the name and roles of another record, e.g. after the user was edited. */
    public void copyFrom(UserRecord other) {
        name = other.name;
        roles = new ArrayList<>(other.roles);
    }
}
