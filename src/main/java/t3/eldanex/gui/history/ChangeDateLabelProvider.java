/*
 * Fills a history table column with each row's entry time in the medium localized date-time style.
 * An entry with no time gets an empty cell.
 */
package t3.eldanex.gui.history;

import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/**
 * "Change performed on" column: when the delete of the history entry ran.
 */
class ChangeDateLabelProvider extends ColumnLabelProvider {
  final CollectionHistoryTab tab;

  ChangeDateLabelProvider(CollectionHistoryTab tab) {
    this.tab = tab;
  }

  @Override
  public String getText(Object element) {
    HistoryRow row = (HistoryRow) element;
    return row.record.getTime() == null ? ""
            : row.record.getTime().format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM));
  }
}
