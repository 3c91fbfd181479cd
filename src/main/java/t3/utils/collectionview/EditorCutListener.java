/*
 * Menu handler that cuts the selected text of one query editor through StyledText.cut, moving it
 * to the clipboard and removing it from the editor.
 */
package t3.utils.collectionview;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Cuts the selected query text.
 */
class EditorCutListener extends SelectionAdapter {

    final StyledText editor;

    EditorCutListener(final CollectionTabBase tab, final StyledText editor) {
        this.editor = editor;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        editor.cut();
    }
}
