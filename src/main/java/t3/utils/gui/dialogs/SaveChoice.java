package t3.utils.gui.dialogs;

/**
 * The user's answer when a document with unsaved changes is closed.
 */
public enum SaveChoice {
    SAVE_AS_FILE,
    SAVE_AS_QUERY,
    DO_NOT_SAVE,
    CANCEL
}
