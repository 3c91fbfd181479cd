package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Listen to {@code useIndexHint} selection and activate/deactivate all widgets so that the user can change the query's index hint.
 */
class IndexHintUseToggleListener extends SelectionAdapter {
    /**
     * Parent object owning this listener.
     */
    final IndexHintComposite owner;

    /**
     * Listen to parent panel events.
     *
     * @param parent The parent object.
     */
    IndexHintUseToggleListener(IndexHintComposite parent) {
        owner = parent;
    }

    @Override
    public void widgetSelected(SelectionEvent selectionevent) {
        // The flag is taken from the checkbox first, so enablement and the hint value follow the
        // new state. State and listeners are notified last.
        owner.useIndexHint = owner.useHintButton.getSelection();
        owner.updateEnabledState();

        owner.fireStateChanged();

        owner.notifyListeners();
    }
}
