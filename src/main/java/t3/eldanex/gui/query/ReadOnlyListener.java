/*
 * Selection listener for the save dialog's read-only check box, holding a reference to that
 * dialog.
 */
package t3.eldanex.gui.query;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ReadOnlyListener extends SelectionAdapter {
final SaveQueryDialog dialog;

ReadOnlyListener(SaveQueryDialog dialog) {
	this.dialog = dialog;
}

@Override
public void widgetSelected(SelectionEvent e) {
}
}
