package t3.utils.mongo;

import org.bson.Document;

/**
 * Reads server command replies.
 */
public final class CommandResponse {

    private CommandResponse() {
    }

    /** Whether the reply says ok (1, 1.0 or true). */
    public static boolean isOk(Document reply) {
        Object ok = reply == null ? null : reply.get("ok");
        return ok instanceof Number ? ((Number) ok).doubleValue() == 1.0 : Boolean.TRUE.equals(ok);
    }
}
