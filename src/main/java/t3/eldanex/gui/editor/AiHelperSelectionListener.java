package t3.eldanex.gui.editor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The AI Helper check item: shows or hides the AI helper pane.
 */
class AiHelperSelectionListener extends SelectionAdapter {

    final ShellQueryEditor editor;

    AiHelperSelectionListener(ShellQueryEditor editor) {
        this.editor = editor;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        editor.toggleAiHelper();
    }
}
