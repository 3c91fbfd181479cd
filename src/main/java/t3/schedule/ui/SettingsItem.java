package t3.schedule.ui;

import java.util.function.Consumer;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;

/**
 * A settings button of a task tool bar.
 */
public class SettingsItem extends ToolBarItem {

    public SettingsItem(String label, Image image, Consumer<SelectionEvent> action) {
        super(label, image, action);
    }
}
