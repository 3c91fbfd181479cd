package t3.utils;

/**
 * Content that can be told to count as unsaved.
 */
public interface DirtyStateAware {

    void markUnsaved();
}
