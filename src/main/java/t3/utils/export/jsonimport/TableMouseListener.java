package t3.utils.export.jsonimport;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Opens the output preview when the bar's header is clicked.
 */
class TableMouseListener extends MouseAdapter {

    private final JsonImportTab tab;

    TableMouseListener(JsonImportTab tab) {
        this.tab = tab;
    }

    @Override
    public void mouseUp(MouseEvent event) {
        tab.hidePreview();
    }
}
