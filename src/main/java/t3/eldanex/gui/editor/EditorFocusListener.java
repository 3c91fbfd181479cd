package t3.eldanex.gui.editor;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

/**
 * Brings the main menu up to date when the script editor gets the focus.
 */
class EditorFocusListener extends FocusAdapter {

    final ShellQueryEditor editor;

    EditorFocusListener(ShellQueryEditor editor) {
        this.editor = editor;
    }

    @Override
    public void focusGained(FocusEvent e) {
        editor.getHost().getPanel().updateMenuState();
    }
}
