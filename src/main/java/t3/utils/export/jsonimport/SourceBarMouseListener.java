package t3.utils.export.jsonimport;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Collapses the output preview when its header is clicked.
 */
class SourceBarMouseListener extends MouseAdapter {

    private final JsonImportTab tab;

    SourceBarMouseListener(JsonImportTab tab) {
        this.tab = tab;
    }

    @Override
    public void mouseUp(MouseEvent event) {
        tab.showPreview();
    }
}
