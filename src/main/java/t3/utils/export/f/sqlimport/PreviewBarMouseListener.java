package t3.utils.export.f.sqlimport;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Opens the output preview when its bar is clicked.
 */
class PreviewBarMouseListener extends MouseAdapter {

    private final SqlImportTab tab;

    PreviewBarMouseListener(SqlImportTab tab) {
        this.tab = tab;
    }

    @Override
    public void mouseUp(MouseEvent event) {
        tab.hideConfigPane();
    }
}
