package t3.eldanex.gui.query;

/**
 * Tab content whose query can be loaded from and saved to the saved queries (main menu Query
 * items).
 */
public interface QueryEditor extends QueryDocument {

    void loadQuery();

    boolean saveQuery();

    boolean saveQueryAs();

    @Override
    default boolean saveAsQuery() {
        return saveQueryAs();
    }
}
