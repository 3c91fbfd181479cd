package t3.utils.gui.dialogs.popups;

import org.eclipse.swt.SWT;

/**
 * The kind of a popup message, shown by its icon.
 */
public enum PopupType {
    INFO(SWT.ICON_INFORMATION),
    SUCCESS(SWT.ICON_WORKING);

    final int icon;

    PopupType(int icon) {
        this.icon = icon;
    }
}
