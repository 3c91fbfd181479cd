package t3.eldanex.gui.editor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;

import t3.utils.docking.WidgetUtils;

/**
 * The Save item: its arrow opens the drop-down, a click saves the script (or the file when saved
 * scripts are off).
 */
class SaveMenuSelectionListener extends SelectionAdapter {

    final ShellQueryEditor editor;
    final Menu menu;
    final boolean savedScripts;

    SaveMenuSelectionListener(ShellQueryEditor editor, Menu menu, boolean savedScripts) {
        this.editor = editor;
        this.menu = menu;
        this.savedScripts = savedScripts;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (e.detail == SWT.ARROW) {
            WidgetUtils.showMenu(editor.saveItem, menu);
        } else if (savedScripts) {
            editor.saveScript();
        } else {
            editor.saveFile();
        }
    }
}
