package t3.utils.export.jsonimport;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Collapses the output preview when its title is clicked.
 */
class SourceLabelMouseListener extends MouseAdapter {

    private final JsonImportTab tab;

    SourceLabelMouseListener(JsonImportTab tab) {
        this.tab = tab;
    }

    @Override
    public void mouseUp(MouseEvent event) {
        tab.showPreview();
    }
}
