/*
 * Opens a FontDialog seeded with the page's pending editor font, or with the font read when the
 * page was built if none is pending. A confirmed choice is stored in the page's editorFontData and
 * shown on the button.
 */
package t3.utils.gui.preferences;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Opens the font chooser on the editor font; the choice is kept on the page until validate()
 * saves it.
 */
class EditorFontSelectionListener extends SelectionAdapter {

    final GeneralPreferencesPage2 page;
    final Shell shell;
    final FontData editorFont;
    final Button fontButton;

    EditorFontSelectionListener(GeneralPreferencesPage2 page, Shell shell, FontData editorFont, Button fontButton) {
        this.page = page;
        this.shell = shell;
        this.editorFont = editorFont;
        this.fontButton = fontButton;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        FontDialog dialog = new FontDialog(shell);
        // page.editorFontData is read on every click, so a second opening starts from the previous
        // choice or from a reset.
        dialog.setFontList(new FontData[] {page.editorFontData != null ? page.editorFontData : editorFont});
        FontData chosen = dialog.open();
        // FontDialog.open() returns null on cancel, which leaves the pending font and the button
        // label unchanged.
        if (chosen != null) {
            page.editorFontData = chosen;
            page.updateFontButtonText(chosen, fontButton);
        }
    }
}
