package t3.utils.export.f.sqlimport;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Opens the output preview when the bar's header is clicked.
 */
class HeaderMouseListener extends MouseAdapter {

    private final SqlImportTab tab;

    HeaderMouseListener(SqlImportTab tab) {
        this.tab = tab;
    }

    @Override
    public void mouseUp(MouseEvent event) {
        tab.hideConfigPane();
    }
}
