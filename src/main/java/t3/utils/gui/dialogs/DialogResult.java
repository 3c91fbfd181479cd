package t3.utils.gui.dialogs;

/**
 * The answer of a dialog with options: the pressed button and the chosen option.
 */
public class DialogResult {

    public final int buttonIndex;
    public final int optionIndex;

    public DialogResult(int buttonIndex, int optionIndex) {
        this.buttonIndex = buttonIndex;
        this.optionIndex = optionIndex;
    }
}
