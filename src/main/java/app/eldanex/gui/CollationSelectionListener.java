/*
 * Selection listener on the custom-collation checkbox that runs the owning composite's overall
 * focus callback; this does nothing when no callback was given.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class CollationSelectionListener extends SelectionAdapter {
  final CollationOptionsComposite owner;

  CollationSelectionListener(CollationOptionsComposite composite) {
    super();
    owner = composite;
  }

  @Override
public void widgetSelected(SelectionEvent e) {
	owner.runOverallFocusCallback();
}
}
