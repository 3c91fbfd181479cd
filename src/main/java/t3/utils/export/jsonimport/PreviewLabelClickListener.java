package t3.utils.export.jsonimport;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Shows the output preview again when the bar's title is clicked.
 */
class PreviewLabelClickListener extends MouseAdapter {

    private final CollectionImportTab tab;

    PreviewLabelClickListener(CollectionImportTab tab) {
        this.tab = tab;
    }

    @Override
    public void mouseUp(MouseEvent event) {
        tab.collapsePreview();
    }
}
