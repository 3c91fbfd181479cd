/*
 * Column label provider that shows a history row's timestamp, formatted by the owning
 * HistoryTable. Any element that is not a HistoryItem is shown as empty text.
 */
package t3.utils.query.tabs;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import t3.eldanex.gui.bookmark.HistoryItem;

class HistoryTextLabelProvider extends ColumnLabelProvider {
    final HistoryTable formatter;

    HistoryTextLabelProvider(HistoryTable formatter) {
        this.formatter = formatter;
    }

    @Override
    public String getText(Object element) {
        if (element instanceof HistoryItem) {
            HistoryItem item = (HistoryItem) element;
            return formatter.formatTimestamp(item.getTimestamp());
        }
        return "";
    }
}
