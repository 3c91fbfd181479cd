package t3.eldanex.gui.migrationtosql;

/**
 * A collection picked as the source of a unit.
 */
public class UnitSpec {
    private final String database;
    private final String collection;

    public UnitSpec(String database, String collection) {
        this.database = database;
        this.collection = collection;
    }

    public String getDatabase() {
        return database;
    }

    public String getCollection() {
        return collection;
    }

    /** The database of the collection. */
    public String getName() {
        return database;
    }

    /** The collection, which names the target too. */
    public String getTargetName() {
        return collection;
    }
}
