package t3.utils.tabstate;

/**
 * Told that something it shows has changed.
 */
public interface Changed {

    void onChanged();
}
