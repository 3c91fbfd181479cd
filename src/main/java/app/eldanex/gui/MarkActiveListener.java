/*
 * Selection listener that hands the menu builder's document host to the application window's
 * saveCurrent on each selection.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class MarkActiveListener extends SelectionAdapter {
    final MainMenuBuilder outer;

    MarkActiveListener(MainMenuBuilder hk) {
        outer = hk;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        outer.appWindow.saveCurrent(outer.documentHost);
    }
}
