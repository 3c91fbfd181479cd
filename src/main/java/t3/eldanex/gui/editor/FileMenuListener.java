package t3.eldanex.gui.editor;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Fills the drop-down of the Save item: save as a saved script (with saved scripts on), save to a
 * file, save to another file.
 */
class FileMenuListener extends MenuAdapter {

    final ShellQueryEditor editor;
    final Menu menu;
    final boolean savedScripts;

    FileMenuListener(ShellQueryEditor editor, Menu menu, boolean savedScripts) {
        this.editor = editor;
        this.menu = menu;
        this.savedScripts = savedScripts;
    }

    @Override
    public void menuShown(MenuEvent e) {
        for (MenuItem item : menu.getItems()) {
            item.dispose();
        }
        if (savedScripts) {
            editor.addSaveScriptAsItem(menu);
        }
        editor.addSaveFileItem(menu);
        editor.addSaveFileAsItem(menu);
    }
}
