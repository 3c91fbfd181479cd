package t3.eldanex.gui.outline;

/**
 * Tab content that shows an outline; found in a tab manager by its type.
 */
public interface OutlinePanel {
}
