package t3.eldanex.gui.editor;

import org.eclipse.jface.text.contentassist.ContentAssistEvent;
import org.eclipse.jface.text.contentassist.ICompletionListener;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Keeps the editor's shortcuts off while the proposals popup is open, so its keys (ENTER, arrows)
 * go to the popup.
 */
class CompletionListener implements ICompletionListener {

    final ShellQueryEditor editor;

    CompletionListener(ShellQueryEditor editor) {
        this.editor = editor;
    }

    @Override
    public void assistSessionStarted(ContentAssistEvent event) {
        editor.suppressKeys = true;
    }

    @Override
    public void assistSessionEnded(ContentAssistEvent event) {
        editor.suppressKeys = false;
    }

    @Override
    public void selectionChanged(ICompletionProposal proposal, boolean smartToggle) {
    }
}
