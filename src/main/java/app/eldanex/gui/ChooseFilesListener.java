/*
 * Selection listener that passes the menu builder's document host to the application window's
 * saveCurrentAs on each selection.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ChooseFilesListener extends SelectionAdapter {
    final MainMenuBuilder outer;

    ChooseFilesListener(MainMenuBuilder hk) {
        outer = hk;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        outer.appWindow.saveCurrentAs(outer.documentHost);
    }
}
