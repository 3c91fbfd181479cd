package t3.schedule.ui;

import java.util.function.Consumer;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;

/**
 * An extra item of a task tool bar: a labelled button, or a separator when made without arguments.
 */
public class ToolBarItem {
    final String label;
    final Image image;
    final Consumer<SelectionEvent> action;

    public ToolBarItem() {
        this(null, null, null);
    }

    public ToolBarItem(String label, Image image, Consumer<SelectionEvent> action) {
        this.label = label;
        this.image = image;
        this.action = action;
    }
}
