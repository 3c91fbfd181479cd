/*
 * Validates database and collection names and their combined namespace against MongoDB's limits.
 * The two name checks collect every problem they find into a list and stop early only on an empty
 * name. checkNamespace returns at most one message, choosing its byte limit from the connection's
 * server version.
 */
package t3.utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

import app.utils.connman.Connection3;
import app.utils.connman.ServerVersion;

/**
 * Checks database and collection names against MongoDB's naming rules. Each check returns the
 * problems found as messages; no message means the name is valid.
 */
public final class MongoNameValidator {

    /**
     * Characters rejected in a database name; containsAny matches any single one of them.
     */
    private static final String DATABASE_FORBIDDEN = "/\\. \"$*<>:|?";

    private MongoNameValidator() {
    }

    public static List<String> validateDatabaseName(String name) {
        List<String> issues = new ArrayList<>();
        if (StringUtils.isEmpty(name)) {
            issues.add("The database name is empty.");
            return issues;
        }
        if (StringUtils.containsAny(name, DATABASE_FORBIDDEN) || name.indexOf('\0') >= 0) {
            issues.add("The database name '" + name + "' contains one of the characters /\\. \"$*<>:|? or a null character.");
        }
        // Length is counted in UTF-8 bytes, not characters: 32 two-byte characters already reach
        // 64 and fail.
        if (name.getBytes(StandardCharsets.UTF_8).length >= 64) {
            issues.add("The database name '" + name + "' must be shorter than 64 bytes.");
        }
        return issues;
    }

    public static List<String> validateCollectionName(String name) {
        List<String> issues = new ArrayList<>();
        if (StringUtils.isEmpty(name)) {
            issues.add("The collection name is empty.");
            return issues;
        }
        // One name can collect several messages: "system.$x" gets both the character message and
        // the prefix message.
        if (name.indexOf('$') >= 0 || name.indexOf('\0') >= 0) {
            issues.add("The collection name '" + name + "' contains '$' or a null character.");
        }
        if (name.startsWith("system.")) {
            issues.add("The collection name '" + name + "' starts with the reserved prefix 'system.'.");
        }
        return issues;
    }

    /**
     * The namespace "database.collection" may have at most 255 bytes on servers from 4.4 on and
     * 120 bytes before (also when no connection is given).
     */
    public static Optional<String> checkNamespace(Connection3 connection, String database, String collection) {
        String namespace = database + "." + collection;
        // Without a connection, or with a server older than 4.4, the lower limit applies.
        int limit = connection != null && connection.supports(ServerVersion.of(4, 4, 0)) ? 255 : 120;
        // The limit itself is allowed: exactly 120 bytes passes on older servers, while 121 fails.
        if (namespace.getBytes(StandardCharsets.UTF_8).length > limit) {
            return Optional.of("The namespace '" + namespace + "' is longer than " + limit + " bytes.");
        }
        return Optional.empty();
    }
}
