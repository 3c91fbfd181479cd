/*
 * Moves ApplyActionDialog's pager forward one 50-row page. The page starts at the dialog's shared
 * offset, which the paging listeners set to the end of the page they last showed, and the new end
 * is stored back. The navigation buttons are then recomputed from that offset.
 */
package t3.eldanex.gui.history;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolItem;

class NextPageListener extends SelectionAdapter {

  final Label pageLabel;
  final ToolItem prevItem;
  final ToolItem nextItem;
  final ToolItem firstItem;
  final Composite layoutHost;
  final ApplyActionDialog dialog;

  NextPageListener(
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

    int begin = dialog.offset;
    int end = begin + 50;

    // The test uses <=, so with 100 rows and offset 100 the range 100 - 150 is still requested;
    // once the offset is past the total, only the button states are recomputed.
    if (begin <= dialog.pager.getTotalCount()) {
      dialog.pager.showRange(begin, end);
      pageLabel.setText(begin + " - " + end);
      pageLabel.getParent().layout(true);
      dialog.offset = end;
    }

    // For example, offset 100 after a move turns prev on (50 > 0) and first on (50 >= 50), and
    // next stays on only if the total exceeds 100.
    prevItem.setEnabled(dialog.offset - 50 > 0);
    nextItem.setEnabled(dialog.offset < dialog.pager.getTotalCount());
    firstItem.setEnabled(dialog.offset - 50 >= 50);
    layoutHost.layout(true, true);
  }
}
