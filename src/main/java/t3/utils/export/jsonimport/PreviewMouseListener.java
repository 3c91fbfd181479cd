package t3.utils.export.jsonimport;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Opens the output preview when its bar is clicked.
 */
class PreviewMouseListener extends MouseAdapter {

    private final JsonImportTab tab;

    PreviewMouseListener(JsonImportTab tab) {
        this.tab = tab;
    }

    @Override
    public void mouseUp(MouseEvent event) {
        tab.hidePreview();
    }
}
