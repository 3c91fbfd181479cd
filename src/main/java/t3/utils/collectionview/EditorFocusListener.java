package t3.utils.collectionview;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

/**
 * Drops the text selection of a query editor when it loses focus, so only the focused editor
 * shows one.
 */
class EditorFocusListener extends FocusAdapter {

    final StyledText editor;

    EditorFocusListener(final CollectionTabBase tab, final StyledText editor) {
        this.editor = editor;
    }

    @Override
    public void focusLost(final FocusEvent e) {
        if (!editor.isDisposed()) {
            editor.setSelection(editor.getCaretOffset());
        }
    }
}
