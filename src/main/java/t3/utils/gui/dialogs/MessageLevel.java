package t3.utils.gui.dialogs;

/**
 * How serious a message in a dialog is; a warning still lets the user confirm.
 */
public enum MessageLevel {
    WARNING,
    ERROR
}
