package t3.eldanex.gui.editor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The Query Assist check item: turning it off asks first.
 */
class QueryAssistSelectionListener extends SelectionAdapter {

    final ShellQueryEditor editor;

    QueryAssistSelectionListener(ShellQueryEditor editor) {
        this.editor = editor;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // The item has already flipped; an unchecked item asks to turn assist off.
        editor.setQueryAssist(!editor.queryAssistItem.getSelection());
    }
}
