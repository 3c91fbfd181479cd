package t3.utils.export.jsonimport;

/**
 * Messages shown when a saved connection of a tab cannot be opened or no longer exists; the label
 * names the side, e.g. "source".
 */
public final class CollectionSelectionListener {

    private CollectionSelectionListener() {
    }

    public static String connectionOpenFailedTitle(String label) {
        return "Cannot open the " + label + " connection";
    }

    public static String connectionOpenFailedMessage(String label) {
        return "The " + label + " connection of this tab could not be opened. Check that its server is running.";
    }

    public static String connectionNotFoundTitle(String label) {
        return "The " + label + " connection no longer exists";
    }

    public static String connectionNotFoundMessage(String label) {
        return "The " + label + " connection of this tab is no longer saved in the connection manager. Select another connection.";
    }
}
