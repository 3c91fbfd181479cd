/*
 * Three policies for a document whose _id already exists in the target, each with a user-facing
 * description; insert carries the chosen policy out against a MongoCollection.
 */
package t3.utils.export;

import org.bson.Document;

import com.mongodb.ErrorCategory;
import com.mongodb.MongoWriteException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

/**
 * What an import or copy does when a document's _id already exists in the target collection.
 */
public enum InsertMode {
    OVERWRITE_EXISTING("Overwrite documents with the same _id"),
    INSERT_WITH_NEW_ID_ON_CLASH("Insert a new document with a new _id when the _id exists"),
    ABORT("Abort on documents with the same _id");

    private final String description;

    InsertMode(String description) {
        this.description = description;
    }

    public String toLongDescription() {
        return description;
    }

    @Override
    public String toString() {
        return description;
    }

    /** Writes the document into the collection the way this mode asks. */
    public void insert(MongoCollection<Document> collection, Document document) {
        // Overwrite with an _id replaces the document by _id and upserts, so a document that is
        // not there yet is inserted. A document without an _id falls through to a plain insertOne,
        // where the driver adds one.
        if (this == OVERWRITE_EXISTING && document.containsKey("_id")) {
            collection.replaceOne(Filters.eq("_id", document.get("_id")), document, new ReplaceOptions().upsert(true));
            return;
        }
        try {
            collection.insertOne(document);
        } catch (MongoWriteException e) {
            // Only a duplicate-key error under INSERT_WITH_NEW_ID_ON_CLASH is recovered. Under
            // ABORT, under overwrite without an _id, and for any other write error, the exception
            // is rethrown.
            if (this != INSERT_WITH_NEW_ID_ON_CLASH || e.getError().getCategory() != ErrorCategory.DUPLICATE_KEY) {
                throw e;
            }
            // Removing _id lets insertOne generate a fresh ObjectId, so the retry cannot clash on
            // _id again.
            document.remove("_id");
            collection.insertOne(document);
        }
    }
}
