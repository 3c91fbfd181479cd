package t3.utils.export.jsonimport;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Hides the output preview behind its bar when its header is clicked.
 */
class OutputHeaderClickListener extends MouseAdapter {

    private final CollectionImportTab tab;

    OutputHeaderClickListener(CollectionImportTab tab) {
        this.tab = tab;
    }

    @Override
    public void mouseUp(MouseEvent event) {
        tab.expandPreview();
    }
}
