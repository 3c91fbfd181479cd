package t3.utils.export;

import t3.utils.Clipboard;

/**
 * Reads text from the system clipboard; call on the UI thread.
 */
public final class ClipboardAccess {

    private static final ClipboardAccess INSTANCE = new ClipboardAccess();

    public static ClipboardAccess instance() {
        return INSTANCE;
    }

    /** The clipboard text, or "" when it holds none. */
    public String readText() {
        Object text = Clipboard.getContents();
        return text == null ? "" : text.toString();
    }
}
