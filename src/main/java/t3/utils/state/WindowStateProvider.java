package t3.utils.state;

/**
 * A window whose state is stored under its window id; only the main window's state is written to
 * disk. saveState takes the state at once, as the window's layout changes.
 */
public interface WindowStateProvider extends CopyOperation {

    String getWindowId();

    boolean isMainWindow();

    @Override
    default String getStateId() {
        return getWindowId();
    }

    @Override
    default boolean isPersistent() {
        return isMainWindow();
    }

    default void saveState() {
        JsonReader.getInstance().capture(this);
    }
}
