package t3.utils;

import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;

/**
 * Text access to the system clipboard. Must be called on the UI thread.
 */
public final class Clipboard {

    private Clipboard() {
    }

    /** Puts the text on the clipboard; null or empty text leaves the clipboard unchanged. */
    public static void copyText(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        org.eclipse.swt.dnd.Clipboard clipboard = new org.eclipse.swt.dnd.Clipboard(Display.getDefault());
        try {
            clipboard.setContents(new Object[] {text}, new Transfer[] {TextTransfer.getInstance()});
        } finally {
            clipboard.dispose();
        }
    }

    /** The text on the clipboard, or null when it holds no text. */
    public static Object getContents() {
        org.eclipse.swt.dnd.Clipboard clipboard = new org.eclipse.swt.dnd.Clipboard(Display.getDefault());
        try {
            return clipboard.getContents(TextTransfer.getInstance());
        } finally {
            clipboard.dispose();
        }
    }
}
