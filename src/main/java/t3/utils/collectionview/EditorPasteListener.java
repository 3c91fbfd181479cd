/*
 * Menu handler that pastes the clipboard's text into one query editor at the caret through
 * StyledText.paste, replacing any selected text.
 */
package t3.utils.collectionview;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Pastes into the query editor.
 */
class EditorPasteListener extends SelectionAdapter {

    final StyledText editor;

    EditorPasteListener(final CollectionTabBase tab, final StyledText editor) {
        this.editor = editor;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        editor.paste();
    }
}
