/*
 * Reacts to the one-by-one button in ApplyActionDialog. When the button becomes selected, it sets
 * the mode to ONE_BY_ONE, disables the apply button, clears the apply-to-all button and enables
 * every control inside layoutHost. This reverses ApplyToAllListener, and deselection events are
 * ignored.
 */
package t3.eldanex.gui.history;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import t3.utils.docking.WidgetUtils;

class OneByOneListener extends SelectionAdapter {

  final Button oneByOneButton;
  final Button applyAllButton;
  final Composite layoutHost;
  final ApplyActionDialog dialog;

  OneByOneListener(
          ApplyActionDialog h, Button oneByOneButton,
          Button applyAllButton, Composite layoutHost
  ) {

    this.dialog = h;
    this.oneByOneButton = oneByOneButton;
    this.applyAllButton = applyAllButton;
    this.layoutHost = layoutHost;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {

    if (oneByOneButton.getSelection()) {
      dialog.applyMode = ApplyMode.ONE_BY_ONE;
      dialog.applyButton.setEnabled(false);
      applyAllButton.setSelection(false);
      oneByOneButton.setSelection(true);
      WidgetUtils.setEnabledRecursively(layoutHost, true);
    }
  }
}
