/*
 * Selection listener that asks the document host to split its currently selected tab, passing 512
 * instead of 256.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class InsertTypeListener512 extends SelectionAdapter {
    final MainMenuBuilder outer;

    InsertTypeListener512(MainMenuBuilder hk) {
        outer = hk;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        outer.documentHost.splitTab(outer.documentHost.getSelectedTab(), 512);
    }
}
