package t3.utils.export;

import org.eclipse.swt.widgets.Display;

import t3.utils.Clipboard;

/**
 * The system clipboard as an export target; the text is put there on the display's thread.
 */
public final class ClipboardLocation {

    private final Display display;

    private ClipboardLocation(Display display) {
        this.display = display;
    }

    public static ClipboardLocation forDisplay(Display display) {
        return new ClipboardLocation(display);
    }

    public void write(String text) {
        display.syncExec(() -> Clipboard.copyText(text));
    }

    @Override
    public String toString() {
        return "Clipboard";
    }
}
