/*
 * Menu handler that copies the selected text of one query editor to the clipboard through
 * StyledText.copy each time its item is selected.
 */
package t3.utils.collectionview;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Copies the selected query text.
 */
class EditorCopyListener extends SelectionAdapter {

    final StyledText editor;

    EditorCopyListener(final CollectionTabBase tab, final StyledText editor) {
        this.editor = editor;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        editor.copy();
    }
}
