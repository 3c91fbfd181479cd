package t3.utils.export.importer;

/**
 * Messages shown when a connection of an import cannot be used; the label names it, e.g.
 * "source SQL".
 */
public final class ConnectionMessages {

    private ConnectionMessages() {
    }

    public static String connectTitle(String label) {
        return "The " + label + " connection is not active";
    }

    public static String connectMessage(String label) {
        return "Connect to the " + label + " connection first, then select it again.";
    }

    public static String readTitle(String label) {
        return "Cannot open the " + label + " connection";
    }

    public static String readMessage(String label) {
        return "The " + label + " connection could not be opened. Check its settings and that its server is running.";
    }
}
