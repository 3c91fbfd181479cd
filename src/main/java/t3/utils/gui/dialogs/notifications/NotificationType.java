package t3.utils.gui.dialogs.notifications;

/**
 * The kind of a notification in the main window's notification area.
 */
public enum NotificationType {
    INFO
}
