package t3.eldanex.mongodb.shell.completion;

import app.utils.connman.Connection3;
import t3.utils.shell.schema.session.DatabaseSession;

/**
 * What shell completion looks names up in: the session's database and the server connection.
 */
public class CompletionContext {

    private final DatabaseSession session;

    /** Names come from the session; the server connection is the one it reads through. */
    public CompletionContext(DatabaseSession session, Connection3 serverConnection) {
        this.session = session;
    }

    public DatabaseSession getSession() {
        return session;
    }
}
