/*
 * Menu handler that undoes the last edit of one query editor through the helper TextFieldHelper.of
 * returns for it, the same helper EditorMenuListener asks for canUndo.
 */
package t3.utils.collectionview;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import t3.utils.gui.TextFieldHelper;

/**
 * Undoes the last edit of the query editor.
 */
class EditorUndoListener extends SelectionAdapter {

    final StyledText editor;

    EditorUndoListener(final CollectionTabBase tab, final StyledText editor) {
        this.editor = editor;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        TextFieldHelper.of(editor).undo();
    }
}
