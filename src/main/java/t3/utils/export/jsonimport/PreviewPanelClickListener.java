package t3.utils.export.jsonimport;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Shows the output preview again when its bar is clicked.
 */
class PreviewPanelClickListener extends MouseAdapter {

    private final CollectionImportTab tab;

    PreviewPanelClickListener(CollectionImportTab tab) {
        this.tab = tab;
    }

    @Override
    public void mouseUp(MouseEvent event) {
        tab.collapsePreview();
    }
}
