package t3.utils;

/**
 * Told when something it watches has changed.
 */
public interface ChangeListener {

    void onChanged();
}
