package t3.utils.collectionview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Takes a query or shell script from the clipboard into the editors.
 */
class PasteQueryListener extends SelectionAdapter {

    final CollectionTabBase tab;

    PasteQueryListener(final CollectionTabBase tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        tab.pasteQueryFromClipboard();
    }
}
