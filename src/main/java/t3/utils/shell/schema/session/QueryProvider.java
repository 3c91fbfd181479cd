package t3.utils.shell.schema.session;

import java.util.List;

/**
 * Gives the names of a database's collections and of the fields found in a collection.
 */
public interface QueryProvider {

    List<String> listCollections(String database);

    List<String> listFields(String database, String collection);
}
