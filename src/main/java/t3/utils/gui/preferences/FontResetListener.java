package t3.utils.gui.preferences;

import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * "Back to default": picks JFace's default text font as the editor font, saved by validate().
 */
class FontResetListener extends SelectionAdapter {

    final GeneralPreferencesPage2 page;
    final Button fontButton;

    FontResetListener(GeneralPreferencesPage2 page, Button fontButton) {
        this.page = page;
        this.fontButton = fontButton;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // A fresh registry reads JFace's font defaults, unlike the shared one, which holds the
        // stored editor font.
        page.editorFontData = new FontRegistry("org.eclipse.jface.resource.jfacefonts").getFontData(JFaceResources.TEXT_FONT)[0];
        page.updateFontButtonText(page.editorFontData, fontButton);
    }
}
