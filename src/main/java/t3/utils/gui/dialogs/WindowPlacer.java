package t3.utils.gui.dialogs;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

/**
 * Brings a window back onto the screen when its title bar lies outside every monitor, for example after
 * a monitor was removed.
 */
public final class WindowPlacer {

    private static final int TITLE_HEIGHT = 10;

    private WindowPlacer() {
    }

    public static void placeOnScreen(Shell shell) {
        Rectangle bounds = shell.getBounds();
        for (Monitor monitor : shell.getDisplay().getMonitors()) {
            if (monitor.getClientArea().contains(bounds.x + Math.min(bounds.width, 200) / 2, bounds.y + TITLE_HEIGHT)) {
                return;
            }
        }
        Rectangle area = shell.getDisplay().getPrimaryMonitor().getClientArea();
        int width = Math.min(bounds.width, area.width);
        int height = Math.min(bounds.height, area.height);
        shell.setBounds(area.x + (area.width - width) / 2, area.y + (area.height - height) / 2, width, height);
    }
}
