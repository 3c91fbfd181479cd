/*
 * Empties the editor held by the owning PartialFilterEditor whenever the widget this listener is
 * attached to is selected.
 */
package t3.eldanex.gui.index.editor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ClearSelectionListener extends SelectionAdapter {
    final PartialFilterEditor owner;

    ClearSelectionListener(final PartialFilterEditor p) {
        this.owner = p;
    }


    @Override
    public void widgetSelected(final SelectionEvent event) {
        owner.editor.clear();
    }
}
