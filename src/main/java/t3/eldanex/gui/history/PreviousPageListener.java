/*
 * Moves ApplyActionDialog's pager back one 50-row page. The shared offset holds the end of the
 * page on screen, so the previous page runs from offset - 100 to offset - 50, and its end becomes
 * the new offset.
 */
package t3.eldanex.gui.history;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolItem;

class PreviousPageListener extends SelectionAdapter {

  final Label pageLabel;
  final ToolItem prevItem;
  final ToolItem nextItem;
  final ToolItem firstItem;
  final Composite layoutHost;
  final ApplyActionDialog dialog;

  PreviousPageListener(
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

    int begin = dialog.offset - 50 - 50;
    int end = dialog.offset - 50;

    // For example, offset 150 shows 0 - 50 and sets the offset to 50; at offset 50 begin would be
    // -50, so the page stays and only the buttons are recomputed.
    if (begin >= 0) {
      dialog.pager.showRange(begin, end);
      pageLabel.setText(begin + " - " + end);
      pageLabel.getParent().layout(true);
      dialog.offset = end;
    }

    prevItem.setEnabled(dialog.offset - 50 > 0);
    nextItem.setEnabled(dialog.offset < dialog.pager.getTotalCount());
    firstItem.setEnabled(dialog.offset - 50 >= 50);
    layoutHost.layout(true, true);
  }
}
