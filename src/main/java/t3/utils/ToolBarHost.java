package t3.utils;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;

/**
 * Tab content that holds tool bars, brought up to date when the tab's state changes.
 */
public interface ToolBarHost {

    /** Lays out and repaints every tool bar inside this control again. */
    default void updateToolBar() {
        if (this instanceof Composite composite && !composite.isDisposed()) {
            updateToolBars(composite);
        }
    }

    private static void updateToolBars(Composite parent) {
        for (Control child : parent.getChildren()) {
            if (child instanceof ToolBar toolBar) {
                toolBar.getParent().layout(new Control[] {toolBar});
                toolBar.redraw();
            } else if (child instanceof Composite composite) {
                updateToolBars(composite);
            }
        }
    }
}
