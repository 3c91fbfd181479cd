package t3.utils.gui;

/**
 * Told when the text of a field changes.
 */
@FunctionalInterface
public interface TextChangeListener {
    void textChanged();
}
