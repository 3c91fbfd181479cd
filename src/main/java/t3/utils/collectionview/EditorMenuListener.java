/*
 * Context-menu listener for a query editor that, each time the menu is shown, enables or disables
 * its six items from the editor's current state: selection, editability, clipboard content, undo
 * history and text length.
 */
package t3.utils.collectionview;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.Clipboard;
import t3.utils.gui.TextFieldHelper;

/**
 * Enables the items of a query editor's context menu for the editor's state when it opens.
 */
class EditorMenuListener extends MenuAdapter {

    final MenuItem paste;
    final MenuItem copy;
    final StyledText editor;
    final MenuItem cut;
    final MenuItem undo;
    final MenuItem redo;
    final MenuItem selectAll;

    EditorMenuListener(final CollectionTabBase tab, final MenuItem paste, final MenuItem copy, final StyledText editor, final MenuItem cut,
            final MenuItem undo, final MenuItem redo, final MenuItem selectAll) {
        this.paste = paste;
        this.copy = copy;
        this.editor = editor;
        this.cut = cut;
        this.undo = undo;
        this.redo = redo;
        this.selectAll = selectAll;
    }

    @Override
    public void menuShown(final MenuEvent e) {
        final boolean selected = editor.getSelectionCount() > 0;
        copy.setEnabled(selected);
        // Cutting changes the text, so it needs an editable editor as well as a selection.
        cut.setEnabled(selected && editor.getEditable());
        // Paste is offered only when the editor is editable and the clipboard holds text; any
        // clipboard content that is not a String leaves it disabled.
        paste.setEnabled(editor.getEditable() && Clipboard.getContents() instanceof String);
        undo.setEnabled(TextFieldHelper.of(editor).canUndo());
        redo.setEnabled(TextFieldHelper.of(editor).canRedo());
        // An empty editor has nothing to select.
        selectAll.setEnabled(editor.getCharCount() > 0);
    }
}
