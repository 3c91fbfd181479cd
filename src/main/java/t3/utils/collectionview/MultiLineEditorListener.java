package t3.utils.collectionview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Edits the query in the multi-line JSON editor.
 */
class MultiLineEditorListener extends SelectionAdapter {

    final CollectionTabBase tab;

    MultiLineEditorListener(final CollectionTabBase tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        tab.editQueryJson();
    }
}
