package t3.utils.shell.schema;

/**
 * The database a shell session works on.
 */
public class CollectionInfo {

    private final String databaseName;

    public CollectionInfo(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getDatabaseName() {
        return databaseName;
    }
}
