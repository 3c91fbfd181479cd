/*
 * Keeps the editor's modified flag and parse result in step with the script text.
 */
package t3.eldanex.gui.editor;

import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;

/**
 * Marks the script modified and parses it again after each change.
 */
class EditorDocumentListener implements IDocumentListener {

    final ShellQueryEditor editor;

    EditorDocumentListener(ShellQueryEditor editor) {
        this.editor = editor;
    }

    @Override
    public void documentAboutToBeChanged(DocumentEvent event) {
    }

    /**
     * Work is done only after the change, so the parser sees the new text.
     */
    @Override
    public void documentChanged(DocumentEvent event) {
        // Set on every change event, including one that restores the earlier text.
        editor.getHost().setModified(true);
        editor.queryParser.reparse();
    }
}
