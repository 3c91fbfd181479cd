/*
 * Holds fixed texts for the index dialog, such as the message shown for an invalid TTL value.
 */
package t3.eldanex.gui.index.messages;

/**
 * Texts shown by the index dialog.
 */
public final class IndexMessages {

    private IndexMessages() {
    }

    public static String invalidExpireAfterMessage() {
        return "The TTL option needs the number of seconds after which documents expire, a whole number of 0 or more.";
    }
}
