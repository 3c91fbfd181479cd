/*
 * Reads and writes stored functions through the driver, opening the system.js collection of the
 * given database afresh on each call. Names are the _id values, and code is kept as BSON Code.
 * Saving upserts. Renaming copies the document under the new _id and deletes the old one inside a
 * progress dialog. Removing deletes all given names in one call. Rename and remove report their
 * outcome through callbacks instead of throwing.
 */
package t3.eldanex.gui.functions;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bson.Document;
import org.bson.types.Code;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import app.utils.connman.Connection3;

/**
 * The stored functions of a database: the documents {_id: name, value: code} of its system.js
 * collection.
 */
public class FunctionService {

    private static MongoCollection<Document> functions(Connection3 connection, String database) {
        return connection.getDatabase(database).getCollection("system.js");
    }

    public List<String> listFunctions(Connection3 connection, String database) {
        List<String> names = new ArrayList<>();
        // Non-string _id values are listed by their string form.
        functions(connection, database).find().forEach(f -> names.add(String.valueOf(f.get("_id"))));
        return names;
    }

    /** The code of the function, or null when there is none of that name. */
    public String getCode(Connection3 connection, String database, String name) {
        Document function = functions(connection, database).find(Filters.eq("_id", name)).first();
        if (function == null) {
            return null;
        }
        // A value stored as BSON Code gives its source text; any other value gives its string
        // form, so a document without a value gives "null".
        return function.get("value") instanceof Code code ? code.getCode() : String.valueOf(function.get("value"));
    }

    public void saveFunction(Connection3 connection, String database, String name, String code) {
        // The replace upserts on _id, so saving a new name inserts it and saving an existing name
        // replaces its whole document.
        functions(connection, database).replaceOne(Filters.eq("_id", name), new Document("_id", name).append("value", new Code(code)),
                new ReplaceOptions().upsert(true));
    }

    /**
     * Renames under the progress dialog; reports false when no function has the old name or one
     * has the new name.
     */
    public void renameFunction(Connection3 connection, String database, String oldName, String newName, ProgressMonitorDialog progress,
            Consumer<Boolean> result, Consumer<Throwable> error) {
        // This is a one-element array because the lambda can change a captured value only through
        // a final holder.
        boolean[] renamed = {false};
        try {
            // The runnable is forked and not cancellable, so the lookup and the changes run off
            // the UI thread while the dialog is open.
            progress.run(true, false, monitor -> {
                MongoCollection<Document> functions = functions(connection, database);
                Document function = functions.find(Filters.eq("_id", oldName)).first();
                if (function != null && functions.countDocuments(Filters.eq("_id", newName)) == 0) {
                    // Document.append puts _id again, so the same document, value included, is
                    // inserted under the new name before the old one is deleted.
                    functions.insertOne(function.append("_id", newName));
                    functions.deleteOne(Filters.eq("_id", oldName));
                    renamed[0] = true;
                }
            });
        } catch (InvocationTargetException e) {
            // Exceptions thrown inside the runnable arrive wrapped, so the cause is what is
            // reported.
            error.accept(e.getCause());
            return;
        } catch (InterruptedException e) {
            error.accept(e);
            return;
        }
        result.accept(renamed[0]);
    }

    public void removeFunctions(Connection3 connection, String database, List<String> names, Runnable done, Consumer<Throwable> error) {
        try {
            // With an empty list, $in matches nothing and nothing is deleted; done runs only when
            // deleteMany returns normally.
            functions(connection, database).deleteMany(Filters.in("_id", names));
        } catch (RuntimeException e) {
            error.accept(e);
            return;
        }
        done.run();
    }
}
