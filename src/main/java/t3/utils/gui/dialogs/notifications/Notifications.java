package t3.utils.gui.dialogs.notifications;

import app.eldanex.gui.AppWindow;
import t3.utils.docking.WidgetUtils;

/**
 * Posts notices to the notification area of the main window.
 */
public enum Notifications {
    INSTANCE;

    public void show(Notification notification) {
        WidgetUtils.asyncExec(() -> AppWindow.getInstance().getSidebar().addNotification(notification));
    }
}
