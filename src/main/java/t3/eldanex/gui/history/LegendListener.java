/*
 * Opens a DiffLegendDialog titled "Legend" over the apply dialog's shell, listing five diff
 * statuses in order: no diff, differing, match fields, source only and target only.
 */
package t3.eldanex.gui.history;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.compare.ui.DiffLegendDialog;
import t3.compare.ui.DiffStatus;

class LegendListener extends SelectionAdapter {

  final ApplyActionDialog dialog;

  LegendListener(ApplyActionDialog h) {
    this.dialog = h;
  }

  @Override
  public void widgetSelected(SelectionEvent ev) {
    DiffLegendDialog diffLegend = new DiffLegendDialog(
            dialog.getShell(), 
            "Legend", 
            DiffStatus.NO_DIFF, 
            DiffStatus.DIFFERING, 
            DiffStatus.MATCH_FIELDS, 
            DiffStatus.SOURCE_ONLY, 
            DiffStatus.TARGET_ONLY
    );
    diffLegend.open();
  }
}
