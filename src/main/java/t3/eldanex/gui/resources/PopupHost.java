/*
 * Composite that fills a FloatingWindow and keeps that window, so Sidebar.detachOperations can
 * close a popup by walking up from the hosted content.
 */
package t3.eldanex.gui.resources;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;

public class PopupHost extends Composite {
    private final Window window;
    final FloatingWindow owner;

    public PopupHost(FloatingWindow floatingWindow, Composite fill, int none, Window window) {
        super(fill, none);
        owner = floatingWindow;
        this.window = window;
    }

    public Window getWindow() {
        return window;
    }
}
