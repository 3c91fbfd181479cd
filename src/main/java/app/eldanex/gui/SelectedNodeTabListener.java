/*
 * Selection listener that passes the document host's focused folder to the application window's
 * onTabSelected each time the item is selected.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SelectedNodeTabListener extends SelectionAdapter {
    final MainMenuBuilder outer;

    SelectedNodeTabListener(MainMenuBuilder hk) {
        outer = hk;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        outer.appWindow.onTabSelected(outer.documentHost.getFocusedFolder());
    }
}
