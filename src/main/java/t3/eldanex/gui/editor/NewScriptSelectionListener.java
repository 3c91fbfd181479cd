/*
 * Every selection of the item, whatever its event detail, goes straight to the editor's newScript.
 */
package t3.eldanex.gui.editor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The New tool item: starts a new script.
 */
class NewScriptSelectionListener extends SelectionAdapter {

    final ShellQueryEditor editor;

    NewScriptSelectionListener(ShellQueryEditor editor) {
        this.editor = editor;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        editor.newScript();
    }
}
