package t3.utils.gui.dialogs.popups;

/**
 * A popup message: a title and text, optionally an action link. A sticky message stays until the user
 * closes it or follows its action.
 */
public record PopupMessage(PopupType type, String title, String text, String actionLabel, Runnable action, boolean sticky) {

    public PopupMessage(PopupType type, String title, String text) {
        this(type, title, text, null, null, false);
    }
}
