/*
 * Menu selection listener bound to one path; selecting the item hands that path to the FileOpener
 * callback.
 */
package t3.eldanex.gui.bookmark;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class OpenRecentListener extends SelectionAdapter {

    final FileOpener callback;
    final String path;

    OpenRecentListener(FileOpener callback, String path) {
        this.callback = callback;
        this.path = path;
    }

    @Override
    public void widgetSelected(SelectionEvent se) {
        callback.openFile(path);
    }
}
