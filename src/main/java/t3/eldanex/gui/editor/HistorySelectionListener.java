/*
 * Opens the host panel's script manager on its history view each time the item is selected; true
 * picks the history title format over the bookmark one.
 */
package t3.eldanex.gui.editor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The Script history item: opens the script history.
 */
class HistorySelectionListener extends SelectionAdapter {

    final ShellQueryEditor editor;

    HistorySelectionListener(ShellQueryEditor editor) {
        this.editor = editor;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        editor.getHost().getPanel().openScriptManager(true);
    }
}
