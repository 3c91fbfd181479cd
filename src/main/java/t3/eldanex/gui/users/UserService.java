package t3.eldanex.gui.users;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.bson.Document;

import app.utils.connman.Connection3;
import t3.utils.NamedThread;
import t3.utils.auth.model.RoleRecord;
import t3.utils.auth.model.UserRecord;

/**
 * Users and roles of a database: reads them and runs the user and role commands. Drops run on the
 * service's worker thread and report through callbacks run by the caller's executor.
 */
public class UserService {

    /** Told which records were dropped before the one that failed, and why. */
    public interface Failure<T> {
        void failed(List<T> dropped, T offender, Throwable error);
    }

    private ExecutorService worker;

    /** Starts the worker thread the drops run on, once. */
    public synchronized void ensureLoaded() {
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor(NamedThread.threadFactory("Users"));
        }
    }

    public List listUsers(Connection3 connection, String database) {
        List<UserRecord> users = new ArrayList<>();
        for (Document user : connection.getDatabase(database).runCommand(new Document("usersInfo", 1)).getList("users", Document.class)) {
            List<RoleRecord> roles = new ArrayList<>();
            for (Document role : user.getList("roles", Document.class, List.of())) {
                roles.add(new RoleRecord(role.getString("role"), role.getString("db")));
            }
            users.add(new UserRecord(user.getString("user"), roles));
        }
        return users;
    }

    /** rolesInfo of one role with its privileges and inherited roles, or null when it does not exist. */
    public Document roleInfo(Connection3 connection, RoleRecord role) {
        Document command = new Document("rolesInfo", new Document("role", role.getName()).append("db", role.getDatabase())).append("showPrivileges", true);
        return connection.getDatabase(role.getDatabase()).runCommand(command).getList("roles", Document.class).stream().findFirst().orElse(null);
    }

    private static List<Document> roleDocuments(List<RoleRecord> roles) {
        return roles.stream().map(r -> new Document("role", r.getName()).append("db", r.getDatabase())).toList();
    }

    /** Creates the user, or with create false updates its roles and, when given, its password. */
    public void saveUser(Connection3 connection, String database, String name, String password, List<RoleRecord> roles, boolean create) {
        Document command = new Document(create ? "createUser" : "updateUser", name).append("roles", roleDocuments(roles));
        if (!password.isEmpty()) {
            command.append("pwd", password);
        }
        connection.getDatabase(database).runCommand(command);
    }

    /** Creates the role, or with create false replaces its privileges and inherited roles. */
    public void saveRole(Connection3 connection, RoleRecord role, List<Document> privileges, List<Document> roles, boolean create) {
        connection.getDatabase(role.getDatabase()).runCommand(new Document(create ? "createRole" : "updateRole", role.getName())
                .append("privileges", privileges).append("roles", roles));
    }

    public void dropUsers(Connection3 connection, String database, List<UserRecord> users, Consumer<List<UserRecord>> done,
            Failure<UserRecord> failure, Executor callbacks) {
        drop(users, u -> connection.getDatabase(database).runCommand(new Document("dropUser", u.getName())), done, failure, callbacks);
    }

    public void dropRoles(Connection3 connection, List<RoleRecord> roles, Consumer<List<RoleRecord>> done,
            Failure<RoleRecord> failure, Executor callbacks) {
        drop(roles, r -> connection.getDatabase(r.getDatabase()).runCommand(new Document("dropRole", r.getName())), done, failure, callbacks);
    }

    /** Drops one record after the other and stops at the first failure. */
    private <T> void drop(List<T> records, Consumer<T> command, Consumer<List<T>> done, Failure<T> failure, Executor callbacks) {
        ensureLoaded();
        worker.execute(() -> {
            List<T> dropped = new ArrayList<>();
            for (T record : records) {
                try {
                    command.accept(record);
                    dropped.add(record);
                } catch (RuntimeException e) {
                    callbacks.execute(() -> failure.failed(dropped, record, e));
                    return;
                }
            }
            callbacks.execute(() -> done.accept(dropped));
        });
    }
}
