package t3.eldanex.gui.validator;

import com.mongodb.client.MongoDatabase;

import java.util.Optional;
import java.util.function.Supplier;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import app.utils.connman.Connection3;
import app.utils.connman.ServerVersion;

/**
 * Checks about document validators, for copying collections with their validators.
 */
public final class ValidatorSupport {

    /** Document validation came with MongoDB 3.2. */
    private static final ServerVersion VALIDATION = ServerVersion.of(3, 2);

    private ValidatorSupport() {
    }

    /** The supplier's value, or the default when it fails (for example without the privilege). */
    public static Object getOrDefault(Supplier supplier, Object defaultValue) {
        try {
            return supplier.get();
        } catch (RuntimeException e) {
            Logger.warn(e, "Validator check failed");
            return defaultValue;
        }
    }

    public static boolean canCopyValidatorsToDatabase(Connection3 connection, String database) {
        return connection != null && database != null && connection.supports(VALIDATION);
    }

    /** Views take no validator, so a target named like an existing view cannot get one. */
    public static boolean canCopyValidatorToCollection(Connection3 connection, String database, String collection) {
        return canCopyValidatorsToDatabase(connection, database) && connection.findView(database, collection) == null;
    }

    /** The validator of the collection, if it has one. */
    public static Optional<Document> getValidator(MongoDatabase database, String collection) {
        Document info = database.listCollections().filter(new Document("name", collection)).first();
        Document options = info == null ? null : (Document) info.get("options");
        Document validator = options == null ? null : (Document) options.get("validator");
        return validator == null || validator.isEmpty() ? Optional.empty() : Optional.of(validator);
    }
}
