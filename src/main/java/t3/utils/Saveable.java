package t3.utils;

/**
 * Tab content that saves its state on request.
 */
public interface Saveable {

    void onSave();
}
