/*
 * Menu handler that redoes the last undone edit of one query editor through the helper
 * TextFieldHelper.of returns for it, the same lookup EditorMenuListener uses for canRedo.
 */
package t3.utils.collectionview;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import t3.utils.gui.TextFieldHelper;

/**
 * Redoes the last undone edit of the query editor.
 */
class EditorRedoListener extends SelectionAdapter {

    final StyledText editor;

    EditorRedoListener(final CollectionTabBase tab, final StyledText editor) {
        this.editor = editor;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        TextFieldHelper.of(editor).redo();
    }
}
