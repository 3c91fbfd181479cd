package t3.eldanex.gui.roles;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

import app.utils.connman.Connection3;
import t3.utils.auth.model.RoleRecord;
import t3.utils.security.principal.PrincipalType;

/**
 * Reads the roles of a database for the roles tabs.
 */
public class RoleManager {

    /** The roles defined in or built into the database. */
    public List<RoleRecord> listRoles(Connection3 connection, String database) {
        List<RoleRecord> roles = new ArrayList<>();
        Document reply = connection.getDatabase(database).runCommand(new Document("rolesInfo", 1).append("showBuiltinRoles", true));
        for (Document info : reply.getList("roles", Document.class)) {
            RoleRecord role = new RoleRecord(info.getString("role"), info.getString("db"));
            role.setType(Boolean.TRUE.equals(info.get("isBuiltin")) ? PrincipalType.BUILTIN : PrincipalType.USER);
            roles.add(role);
        }
        return roles;
    }
}
