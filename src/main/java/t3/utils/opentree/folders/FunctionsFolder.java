/*
 * Lists the stored functions of its database by the _id of each document in system.js, in
 * ascending _id order. Background is true, so the first getItems call starts a thread that runs
 * resetItems and so this load.
 */
package t3.utils.opentree.folders;

import org.bson.Document;

import com.mongodb.client.model.Sorts;

import t3.utils.opentree.DatabaseNode;
import t3.utils.opentree.FunctionItem;

/**
 * The stored functions folder of a database: the documents of its system.js collection.
 */
public class FunctionsFolder extends ConnectionHost<FunctionItem> {

    public FunctionsFolder(DatabaseNode database) {
        super(database, "Stored Functions", true);
    }

    @Override
    protected void load() {
        for (Document function : getConnection().getDatabase(getDatabaseName()).getCollection("system.js").find().sort(Sorts.ascending("_id"))) {
            // String.valueOf gives the text "null" for a document without _id instead of failing.
            new FunctionItem(String.valueOf(function.get("_id")), this);
        }
    }

    @Override
    protected FunctionItem createItem(String name) {
        return new FunctionItem(name, this);
    }
}
