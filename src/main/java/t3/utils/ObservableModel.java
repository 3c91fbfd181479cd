package t3.utils;

/**
 * A model that tells its registered listeners when it changes.
 */
public interface ObservableModel {

    void addListener(TableListener listener);

    void removeListener(TableListener listener);

    void notifyListeners();
}
