/*
 * Produces the column text for a history row's deleted-document count, for example "Deleted 1,234"
 * followed by TextUtils2.pluralize's form of "document".
 */
package t3.eldanex.gui.history;

import java.text.NumberFormat;
import java.util.Locale;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import t3.utils.TextUtils2;

class DeletedCountLabelProvider extends ColumnLabelProvider {

  final CollectionHistoryTab tab;

  DeletedCountLabelProvider(CollectionHistoryTab from) {
    tab = from;
  }

  @Override
  public String getText(Object element) {
    long num = ((HistoryRow) element).record.getDeletedCount();
    String docs = "document";

    // Locale.US fixes the grouping separator as a comma in any user locale, so 1234567 prints as
    // 1,234,567; pluralize gets true only when the count is exactly 1.
    return "Deleted "
            + NumberFormat.getNumberInstance(Locale.US).format(num)
            + " "
            + TextUtils2.pluralize(docs, num == 1L);

  }
}
