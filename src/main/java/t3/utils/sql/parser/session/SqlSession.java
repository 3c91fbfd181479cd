package t3.utils.sql.parser.session;

import java.util.List;

import org.pmw.tinylog.Logger;

import t3.utils.shell.schema.session.DatabaseSession;

/**
 * Where an SQL editor's statements run, with the names known there: the database's collections
 * and the fields of the current collection.
 */
public class SqlSession {

    private SqlConnectionInfo info;
    private final Cache cache = new Cache();

    public SqlSession(SqlConnectionInfo info) {
        this.info = info;
    }

    public void setConnection(SqlConnectionInfo info) {
        this.info = info;
        cache.setCollection(info.getCollection());
    }

    public Cache getCache() {
        return cache;
    }

    /** The collections of the database; empty without a connection. */
    public List<String> getCollections() {
        if (info == null || info.getConnection() == null || info.getDatabase() == null) {
            return List.of();
        }
        return info.getConnection().getCollectionNames(info.getDatabase(), false);
    }

    /** The current collection and its sampled fields, read once per collection. */
    public class Cache {

        private String collection;
        private List<String> fields;

        public void setCollection(String collection) {
            if (collection == null || !collection.equals(this.collection)) {
                this.collection = collection;
                fields = null;
            }
        }

        public List<String> getFields() {
            if (fields == null) {
                fields = List.of();
                if (collection != null && info != null && info.getConnection() != null) {
                    try {
                        fields = new DatabaseSession(info::getConnection, info::getDatabase).listFields(info.getDatabase(), collection);
                    } catch (RuntimeException e) {
                        Logger.warn(e, "Could not read the fields of {}", collection);
                    }
                }
            }
            return fields;
        }
    }
}
