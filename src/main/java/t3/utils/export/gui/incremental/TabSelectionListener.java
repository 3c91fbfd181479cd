package t3.utils.export.gui.incremental;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Follows the selected tab of the export tab's folder with the tool bar.
 */
class TabSelectionListener extends SelectionAdapter {

    private final ResultsPanel owner;

    TabSelectionListener(ResultsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        owner.updateToolbarState();
        owner.refreshActiveTab();
    }
}
