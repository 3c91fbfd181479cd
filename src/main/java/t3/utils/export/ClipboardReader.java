/*
 * Reads the clipboard's plain text through a short-lived SWT Clipboard and parses it with
 * ExportSettings.fromText; an empty clipboard counts as "".
 */
package t3.utils.export;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Display;

/**
 * Takes the clipboard's text as an import source.
 */
public final class ClipboardReader {

    private ClipboardReader() {
    }

    public static ExportSettings readClipboard(Display display) {
        Clipboard clipboard = new Clipboard(display);
        try {
            Object text = clipboard.getContents(TextTransfer.getInstance());
            return ExportSettings.fromText(text == null ? "" : text.toString());
        } finally {
            // An SWT Clipboard holds native resources; finally disposes it even when fromText
            // throws.
            clipboard.dispose();
        }
    }
}
