/*
 * Reacts to clicks on the custom-collation checkbox. It copies the checkbox selection into the
 * owner's flag, enables or disables the option rows, lays out again, notifies change listeners and
 * marks the change as made by the user.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class CollationToggleListener extends SelectionAdapter {
  final CollationOptionsComposite owner;

  CollationToggleListener(CollationOptionsComposite composite) {
    super();
    owner = composite;
  }

  @Override
public void widgetSelected(SelectionEvent e) {
	if (owner.useCustomCheckbox.isDisposed()) {
		return;
	}
	owner.useCustomCollation = owner.useCustomCheckbox.getSelection();
	owner.updateEnabledState();
	owner.refreshLayout();
	owner.notifyChangeListeners();
	owner.markUserChanged();
}
}
