package t3.utils.auth.model;

import t3.utils.security.principal.PrincipalType;

/**
 * A role of a database: its name, the database it is defined in, and whether it is built in or
 * defined by a user (the default).
 */
public class RoleRecord {

    private final String name;
    private final String database;
    private PrincipalType type = PrincipalType.USER;

    public RoleRecord(String name, String database) {
        this.name = name;
        this.database = database;
    }

    public String getName() {
        return name;
    }

    public String getDatabase() {
        return database;
    }

    public PrincipalType getType() {
        return type;
    }

    public void setType(PrincipalType type) {
        this.type = type;
    }
}
