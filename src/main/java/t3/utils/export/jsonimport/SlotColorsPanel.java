package t3.utils.export.jsonimport;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Hides the output preview behind its bar when its title is clicked.
 */
class SlotColorsPanel extends MouseAdapter {

    private final CollectionImportTab tab;

    SlotColorsPanel(CollectionImportTab tab) {
        this.tab = tab;
    }

    @Override
    public void mouseUp(MouseEvent event) {
        tab.expandPreview();
    }
}
