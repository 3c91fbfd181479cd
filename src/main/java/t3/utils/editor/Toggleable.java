package t3.utils.editor;

/**
 * A {@link Toggleable} item can be turned on and off somehow. The exact meaning of
 * either state is left to the implementer.
 */
public interface Toggleable {

    /**
     * @return the title of this item.
     */
    String getTitle();

    /**
     * Sets whether this item is active.
     * @param selected true if active, false otherwise
     */
    void setActive(boolean selected);
}
