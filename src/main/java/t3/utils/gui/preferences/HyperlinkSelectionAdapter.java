/*
 * Opens a link with the platform's default program, but only when the selected link text equals
 * the url given at construction; selections of any other link text are ignored.
 */
package t3.utils.gui.preferences;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.program.Program;

class HyperlinkSelectionAdapter extends SelectionAdapter {
    final String url;
    final PreferencePage owner;

    HyperlinkSelectionAdapter(PreferencePage owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (e.text.equals(this.url)) {
            Program.launch(url);
        }
    }
}
