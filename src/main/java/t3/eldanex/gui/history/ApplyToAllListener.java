/*
 * Reacts to the apply-to-all button in ApplyActionDialog. When the button becomes selected, it
 * sets the dialog's mode to APPLY_TO_ALL, clears the one-by-one button, enables the dialog's apply
 * button and disables every control inside layoutHost. Deselection events are ignored, and
 * OneByOneListener reverses each of these steps.
 */
package t3.eldanex.gui.history;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import t3.utils.docking.WidgetUtils;

class ApplyToAllListener extends SelectionAdapter {

  final Button applyAllButton;
  final Button oneByOneButton;
  final Composite layoutHost;
  final ApplyActionDialog dialog;

  ApplyToAllListener(
          ApplyActionDialog h, Button applyAllButton,
          Button oneByOneButton, Composite layoutHost
  ) {

    this.dialog = h;
    this.applyAllButton = applyAllButton;
    this.oneByOneButton = oneByOneButton;
    this.layoutHost = layoutHost;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {

    if (applyAllButton.getSelection()) {
      dialog.applyMode = ApplyMode.APPLY_TO_ALL;
      oneByOneButton.setSelection(false);
      dialog.applyButton.setEnabled(true);
      WidgetUtils.setEnabledRecursively(layoutHost, false);
    }
  }
}
