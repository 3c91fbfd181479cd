/*
 * Moves ApplyActionDialog's pager back to the first 50-row page, labels it "0 - 50" and stores 50,
 * the end of that page, in the dialog's shared offset. The navigation items are then re-enabled
 * from that offset by the same rules the next and previous listeners use.
 */
package t3.eldanex.gui.history;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolItem;

class FirstPageListener extends SelectionAdapter {

  final Label pageLabel;
  final ToolItem prevItem;
  final ToolItem nextItem;
  final ToolItem firstItem;
  final Composite layoutHost;
  final ApplyActionDialog dialog;

  FirstPageListener(
          ApplyActionDialog h, Label pageLabel,
          ToolItem prevItem, ToolItem nextItem, ToolItem firstItem,
          Composite layoutHost
  ) {

    this.dialog = h;

    this.pageLabel = pageLabel;
    this.prevItem = prevItem;
    this.nextItem = nextItem;
    this.firstItem = firstItem;
    this.layoutHost = layoutHost;
  }

  @Override
  public void widgetSelected(SelectionEvent ex) {
    int begin = 0;
    int end = 50;

    dialog.pager.showRange(begin, end);
    pageLabel.setText(begin + " - " + end);
    pageLabel.getParent().layout(true);
    dialog.offset = end;

    // With offset 50, prev is off because 50 - 50 is not above 0, and first is off because 0 is
    // below 50; next is on only if the pager holds more than 50 rows.
    prevItem.setEnabled(dialog.offset - 50 > 0);
    nextItem.setEnabled(dialog.offset < dialog.pager.getTotalCount());
    firstItem.setEnabled(dialog.offset - 50 >= 50);
    layoutHost.layout(true, true);
  }
}
