package t3.utils.gui;

/**
 * A view told when it is shown, so it can load its content then.
 */
public interface ShowListener {
    void onShow();
}
