package t3.utils.gui.preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;

/**
 * A click on the "(requires restart)" note toggles its checkbox, as a click on the checkbox would.
 */
class RestartNoteMouseListener extends MouseAdapter {

    final GeneralPreferencesPage2 page;
    final Button checkbox;

    RestartNoteMouseListener(GeneralPreferencesPage2 page, Button checkbox) {
        this.page = page;
        this.checkbox = checkbox;
    }

    @Override
    public void mouseUp(MouseEvent e) {
        if (checkbox.isEnabled()) {
            checkbox.setSelection(!checkbox.getSelection());
            checkbox.notifyListeners(SWT.Selection, new Event());
        }
    }
}
