package t3.utils.export.f.sqlimport;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Opens the output preview when the bar's title is clicked.
 */
class LabelMouseListener extends MouseAdapter {

    private final SqlImportTab tab;

    LabelMouseListener(SqlImportTab tab) {
        this.tab = tab;
    }

    @Override
    public void mouseUp(MouseEvent event) {
        tab.hideConfigPane();
    }
}
