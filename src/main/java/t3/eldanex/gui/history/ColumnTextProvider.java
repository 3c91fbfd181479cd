package t3.eldanex.gui.history;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import t3.utils.TextUtils2;

class ColumnTextProvider extends ColumnLabelProvider {
	final CollectionHistoryTab controller;

	ColumnTextProvider(CollectionHistoryTab controller) {
		this.controller = controller;
	}

	@Override
	public String getText(Object element) {
		// Elements must be HistoryRow; the column shows the entry's size formatted by
		// TextUtils2.
		return TextUtils2.formatBytes(Long.valueOf(((HistoryRow) element).record.getSize()));
	}
}
