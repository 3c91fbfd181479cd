package t3.utils.query.tabs;

/**
 * The dialog that hosts the history and bookmark tabs; a tab closes it after loading a query.
 */
public interface TabHost {

    boolean close();

    default void closeDialog() {
        close();
    }
}
