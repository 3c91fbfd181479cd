package t3.eldanex.gui.query;

/**
 * A document that, when closed with unsaved changes, may be kept as a saved query instead of a
 * file.
 */
public interface QueryDocument {

    /**
     * True when the document decides about closing itself, without the save prompt.
     */
    default boolean handlesClose() {
        return false;
    }

    default boolean closeWithoutPrompt() {
        return true;
    }

    boolean saveAsQuery();
}
