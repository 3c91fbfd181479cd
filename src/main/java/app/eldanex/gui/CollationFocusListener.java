/*
 * Listener for the custom-collation checkbox: when the checkbox gains focus, it asks the owning
 * composite to run its overall focus callback, if it has one.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

class CollationFocusListener extends FocusAdapter {
  final CollationOptionsComposite owner;

  CollationFocusListener(CollationOptionsComposite composite) {
    super();
    owner = composite;
  }

  @Override
public void focusGained(FocusEvent e) {
	owner.runOverallFocusCallback();
}
}
