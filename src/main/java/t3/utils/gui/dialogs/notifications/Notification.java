package t3.utils.gui.dialogs.notifications;

/**
 * A notice for the main window's notification area: a title and text, optionally a button that runs
 * an action. A sticky notice stays until the user closes it.
 */
public record Notification(NotificationType type, String title, String text, String actionLabel, Runnable action,
        boolean sticky) {
}
