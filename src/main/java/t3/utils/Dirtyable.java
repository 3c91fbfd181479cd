package t3.utils;

/**
 * Content that is told when its data was modified, so it can show itself as unsaved.
 */
public interface Dirtyable {

    void onModified();
}
