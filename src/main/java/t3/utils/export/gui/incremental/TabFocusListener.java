package t3.utils.export.gui.incremental;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

/**
 * Brings the active unit tab's tool bars up to date when the folder gets the focus.
 */
class TabFocusListener extends FocusAdapter {

    private final ResultsPanel owner;

    TabFocusListener(ResultsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void focusGained(FocusEvent event) {
        owner.refreshActiveTab();
    }
}
