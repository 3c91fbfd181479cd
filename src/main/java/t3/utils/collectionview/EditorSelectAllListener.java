/*
 * Menu handler that selects the whole text of one query editor with StyledText.selectAll;
 * EditorMenuListener enables its select-all item only when the editor holds text.
 */
package t3.utils.collectionview;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Selects all text of the query editor.
 */
class EditorSelectAllListener extends SelectionAdapter {

    final StyledText editor;

    EditorSelectAllListener(final CollectionTabBase tab, final StyledText editor) {
        this.editor = editor;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        editor.selectAll();
    }
}
