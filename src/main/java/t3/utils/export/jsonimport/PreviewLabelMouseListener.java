package t3.utils.export.jsonimport;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Opens the output preview when the bar's title is clicked.
 */
class PreviewLabelMouseListener extends MouseAdapter {

    private final JsonImportTab tab;

    PreviewLabelMouseListener(JsonImportTab tab) {
        this.tab = tab;
    }

    @Override
    public void mouseUp(MouseEvent event) {
        tab.hidePreview();
    }
}
