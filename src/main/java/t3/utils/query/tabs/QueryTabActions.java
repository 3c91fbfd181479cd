/*
 * The contract every query tab controller implements: building its controls and bookmark bar,
 * acting on the selected items, and lifecycle hooks. Default methods supply the shared dialogs for
 * selection errors, rejecting folders, and confirming a delete or a clear. Each dialog opens on
 * the shell of the given panel and uses getQueryType's noun. The boolean checks return true once
 * an error has been shown, which tells the caller to stop.
 */
package t3.utils.query.tabs;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

import t3.eldanex.gui.bookmark.BoundedHistory;
import t3.eldanex.gui.bookmark.FolderBookmark;
import t3.eldanex.gui.bookmark.HistoryItem;
import t3.eldanex.gui.query.QueryActionHandler;
import t3.utils.NounPair;
import t3.utils.TextUtils2;
import t3.utils.gui.dialogs.MessageDialogs;

public interface QueryTabActions {
	Composite createControls(Composite parent);
	void createBookmarkBar(Composite rootPanel);

	default void notifyStatus(String statusMessage, boolean isSaved) {}

	default BoundedHistory getSelectionFilter() { return null; }

	void setSaveEnabled(boolean canSaveQuery);
	default void refreshViewer() {}

	void onClose();

	default void createExtras(Composite rootPanel) {
	}

	List getSelectedItems();
	void loadSelected();
	void applySelected();
	void deleteSelected();
	void onActivate();
	NounPair getQueryType();

	/**
	 * By default, refreshState simply delegates to onRefresh.
	 */
	default void refreshState() { onRefresh(); };
	void onRefresh();

	/**
	 * A size above 1 gives the "only one" message; any other size gives the "valid ... to load"
	 * message. A null list is passed in as 0, so it reads the same as an empty list.
	 */
	private void showSelectionError (Composite rootPanel, int size) {
		String message = (size > 1)
		         ? "Please make sure you have selected only one %s."
				 : "Please make sure you have selected a valid %s to load.";
		MessageDialogs.showError(
				rootPanel.getShell(),
				"Failed Operation",
				String.format(message, getQueryType())
		);
	}

	default boolean rejectNonQuery(Composite rootPanel, HistoryItem item) {
		if (item instanceof FolderBookmark) {
			MessageDialogs.showError(
					rootPanel.getShell(),
					"Failed Operation",
					String.format("Please make sure you have selected a valid %s to load.", getQueryType())
			);
			return true;
		}

		return false;
	}

	/**
	 * Only a non-null list with exactly one item passes. Three items show the "only one query"
	 * text, and an empty list shows the "valid query to load" text.
	 */
	default boolean validateListSelection(Composite rootPanel, List selection) {
		if (selection == null) {
			showSelectionError(rootPanel, 0);
			return true;
		} else if (selection.size() != 1) {
			showSelectionError(rootPanel, selection.size());
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The wording follows the count: a count of 1 adds "the ", and pluralize receives the count to
	 * inflect "item". Returns whatever MessageDialogs.confirm reports.
	 */
	default boolean confirmDelete(Composite rootPanel, int length) {
		return MessageDialogs.confirm(
				rootPanel.getShell(),
		         "Confirmation",
		         "Are you sure you would like to delete "
				         + (length == 1 ? "the " : "")
				         + "selected " + TextUtils2.pluralize("item", length) + "?");

	}

	default boolean confirmClear(Composite rootPanel, String queryTypes) {
		return MessageDialogs.confirm(
				rootPanel.getShell(),
		         "Confirmation",
		         "Are you sure you would like to clear " + queryTypes + "?");
	}

	/**
	 * A null handler or selection does nothing. An empty selection or an empty query list clears
	 * the handler, exactly one query is selected in it, and two or more leave it unchanged.
	 */
	default void updateSelectionState(QueryActionHandler actionHandler, QuerySelection selection) {

		if (actionHandler == null || selection == null) return;

		if (selection.isEmpty()) {
			actionHandler.clearSelection();
			return;
		}

		List queries = selection.getSelectedQueries();
		if (queries.isEmpty()) {
			actionHandler.clearSelection();
		} else if (queries.size() == 1) {
			actionHandler.selectItem((HistoryItem) queries.get(0));
		}
	}
}
