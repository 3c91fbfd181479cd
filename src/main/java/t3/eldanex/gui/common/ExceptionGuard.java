package t3.eldanex.gui.common;

import com.mongodb.client.MongoDatabase;

import java.util.Optional;
import java.util.function.Supplier;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import app.utils.connman.Connection3;

/**
 * Server look-ups whose failure counts as a plain answer: getOrDefault turns an exception into the
 * default value.
 */
public final class ExceptionGuard {
	private ExceptionGuard() {
	}

	public static Object getOrDefault(Supplier<?> call, Object fallback) {
		try {
			return call.get();
		} catch (RuntimeException e) {
			Logger.debug(e, "Look-up failed, using the default");
			return fallback;
		}
	}

	/** Whether the collection already exists in the target database, so a copy would write into it. */
	public static boolean isCopyTarget(Connection3 connection, String database, String collection) {
		return findCollection(connection.getDatabase(database), collection).isPresent();
	}

	/** The collection's entry in listCollections, if it exists. */
	public static Optional<Document> findCollection(MongoDatabase database, String collection) {
		return Optional.ofNullable(database.listCollections().filter(new Document("name", collection)).first());
	}
}
