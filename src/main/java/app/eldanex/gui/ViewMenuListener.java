/*
 * Sets the View menu's item states again each time the menu opens, reading the current view fresh
 * instead of tracking changes. The refresh and step items take their flags from a
 * DocumentSelectionState of the docs provider the app window finds for the builder's document
 * host. The view mode items come from that same provider, and the refresh view item depends on
 * whether the host has selected content.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.docking.WidgetUtils;
import t3.utils.docsview.DocsProvider;
import t3.utils.docsview.DocumentSelectionState;

/**
 * Updates the View menu when it opens: the toolbar check, the document refresh and step items for
 * the documents shown, and the view mode items for the view shown.
 */
class ViewMenuListener extends MenuAdapter
{
	final MainMenuBuilder owner;
	final MenuItem toggleToolbarItem;
	final MenuItem refreshDocumentItem;
	final MenuItem stepIntoColumnItem;
	final MenuItem stepIntoCellItem;
	final MenuItem stepOutItem;

	ViewMenuListener(MainMenuBuilder owner, Menu menu, MenuItem toggleToolbarItem, MenuItem refreshDocumentItem,
			MenuItem stepIntoColumnItem, MenuItem stepIntoCellItem, MenuItem stepOutItem)
	{
		this.owner = owner;
		this.toggleToolbarItem = toggleToolbarItem;
		this.refreshDocumentItem = refreshDocumentItem;
		this.stepIntoColumnItem = stepIntoColumnItem;
		this.stepIntoCellItem = stepIntoCellItem;
		this.stepOutItem = stepOutItem;
	}

	@Override
	public void menuShown(MenuEvent e)
	{
		toggleToolbarItem.setSelection(GlobalToolbarManager.isToolBarVisible());
		DocsProvider docs = owner.appWindow.findDocsProvider(owner.documentHost);
		// When no docs provider is found, a new DocumentSelectionState built with true supplies
		// the four flags below, so none of them dereferences null.
		DocumentSelectionState state = docs != null ? docs.getSelectionState() : new DocumentSelectionState(true);
		refreshDocumentItem.setEnabled(state.canRefreshDocument());
		stepIntoColumnItem.setEnabled(state.canStepIntoColumn());
		stepIntoCellItem.setEnabled(state.canStepIntoCell());
		stepOutItem.setEnabled(state.canStepOut());
		owner.setViewModeItemsEnabled(docs != null);
		WidgetUtils.setEnabled(owner.refreshViewItem, owner.documentHost.getSelectedContent() != null);
		// When there is no provider the view mode checks keep their old state, because those items
		// were just disabled above.
		if (docs != null)
		{
			owner.treeViewItem.setSelection(docs.isTreeView());
			owner.tableViewItem.setSelection(docs.isTableView());
			owner.jsonViewItem.setSelection(docs.isJsonView());
		}
	}
}
