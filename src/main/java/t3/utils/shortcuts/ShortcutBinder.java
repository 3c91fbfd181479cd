package t3.utils.shortcuts;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;

/**
 * Connects a shortcut registry to the keyboard.
 */
public final class ShortcutBinder {

    private ShortcutBinder() {
    }

    /**
     * Runs the registry for key presses in the control or any control inside it, for as long as
     * the control lives. A used-up key does nothing else.
     */
    public static void bind(Control control, ShortcutRegistry registry) {
        Display display = control.getDisplay();
        Listener filter = e -> {
            if (e.doit && e.widget instanceof Control && isInside((Control) e.widget, control)
                    && (e.type == SWT.Traverse ? registry.processTraverse(e.keyCode, e.stateMask)
                            : registry.processKeyDown(e.keyCode, e.stateMask))) {
                e.doit = false;
            }
        };
        display.addFilter(SWT.KeyDown, filter);
        display.addFilter(SWT.Traverse, filter);
        control.addDisposeListener(e -> {
            display.removeFilter(SWT.KeyDown, filter);
            display.removeFilter(SWT.Traverse, filter);
        });
    }

    /** A key listener that runs the registry and uses up the keys it handles. */
    public static KeyListener toKeyListener(ShortcutRegistry registry) {
        return KeyListener.keyPressedAdapter(e -> {
            if (e.doit && registry.processKeyDown(e.keyCode, e.stateMask)) {
                e.doit = false;
            }
        });
    }

    private static boolean isInside(Control widget, Control control) {
        for (Control c = widget; c != null; c = c.getParent()) {
            if (c == control) {
                return true;
            }
        }
        return false;
    }
}
