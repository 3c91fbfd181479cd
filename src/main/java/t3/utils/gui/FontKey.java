package t3.utils.gui;

import org.eclipse.swt.SWT;

/**
 * The application's named fonts, each the system font with a size change and a style, except the
 * editor font, which is a fixed-width font the user can change.
 */
public enum FontKey {
    DIALOG_TITLE_MAIN_FONT(2, SWT.BOLD),
    DIALOG_TITLE_DESCRIPTION_FONT(0, SWT.NORMAL),
    DIALOG_SWITCH_TO_FREE_TITLE_FONT(6, SWT.BOLD),
    IN_APP_REGISTRATION_DIALOG_TITLE_FONT(6, SWT.BOLD),
    RADIO_BUTTON_MAIN_FONT(0, SWT.BOLD),
    RADIO_BUTTON_DESCRIPTION_FONT(-1, SWT.NORMAL),
    RADIO_BUTTON_LINK_FONT(-1, SWT.NORMAL),
    SIDEBAR_TAB_FONT(-1, SWT.NORMAL),
    TEAMSHARING_EMAIL_FONT(0, SWT.ITALIC),
    EDITOR_FONT(0, SWT.NORMAL);

    final int sizeChange;
    final int style;

    FontKey(int sizeChange, int style) {
        this.sizeChange = sizeChange;
        this.style = style;
    }
}
