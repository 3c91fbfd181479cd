/*
 * Lists the roles of its database, built-in roles included, from one rolesInfo command. Each role
 * record keeps the db field of its own entry and is typed built-in or user-defined. Background is
 * true, so loading runs on a thread started by the first getItems call.
 */
package t3.utils.opentree.folders;

import org.bson.Document;

import t3.utils.auth.model.RoleRecord;
import t3.utils.opentree.DatabaseNode;
import t3.utils.opentree.RoleItem;
import t3.utils.security.principal.PrincipalType;

/**
 * The roles folder of a database, built-in roles included.
 */
public class GroupNode extends ConnectionHost<RoleItem> {

    public GroupNode(DatabaseNode database) {
        super(database, "Roles", true);
    }

    @Override
    protected void load() {
        Document reply = getConnection().getDatabase(getDatabaseName())
                .runCommand(new Document("rolesInfo", 1).append("showBuiltinRoles", true));
        for (Document info : reply.getList("roles", Document.class)) {
            RoleRecord role = new RoleRecord(info.getString("role"), info.getString("db"));
            // A missing or non-true isBuiltin field counts as a user role.
            role.setType(Boolean.TRUE.equals(info.get("isBuiltin")) ? PrincipalType.BUILTIN : PrincipalType.USER);
            new RoleItem(role, this);
        }
    }

    @Override
    protected RoleItem createItem(String name) {
        // getItems uses this for the placeholder, whose record takes the folder's own database.
        return new RoleItem(new RoleRecord(name, getDatabaseName()), this);
    }
}
