package t3.eldanex.gui.notifications;

import org.eclipse.swt.program.Program;

import t3.utils.AppInfo;
import t3.utils.HelpLinks;
import t3.utils.gui.dialogs.notifications.Notification;
import t3.utils.gui.dialogs.notifications.NotificationType;

/**
 * The program's own notices for the notification area.
 */
public final class NotificationFactory {
    private NotificationFactory() {
    }

    /** Told once to users with saved Oracle connections: the Oracle connector is now licensed separately. */
    public static Notification createOracleChangeNotification() {
        return new Notification(NotificationType.INFO, "Oracle connections",
                "Oracle as a SQL source or target now requires the Enterprise edition of " + AppInfo.getName()
                        + ". Your saved Oracle connections are kept.",
                "Compare Editions", () -> Program.launch(HelpLinks.BUY.getUrl()), true);
    }
}
