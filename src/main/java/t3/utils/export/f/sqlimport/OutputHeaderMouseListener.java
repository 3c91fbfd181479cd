package t3.utils.export.f.sqlimport;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Collapses the output preview when its header is clicked.
 */
class OutputHeaderMouseListener extends MouseAdapter {

    private final SqlImportTab tab;

    OutputHeaderMouseListener(SqlImportTab tab) {
        this.tab = tab;
    }

    @Override
    public void mouseUp(MouseEvent event) {
        tab.showConfigPane();
    }
}
