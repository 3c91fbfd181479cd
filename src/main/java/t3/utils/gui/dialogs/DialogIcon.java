package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.MessageDialog;

/**
 * The icon of a message dialog, by its JFace kind.
 */
public enum DialogIcon {
    INFORMATION(MessageDialog.INFORMATION);

    public final int imageID;

    DialogIcon(int imageID) {
        this.imageID = imageID;
    }
}
