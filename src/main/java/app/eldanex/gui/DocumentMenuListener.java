/*
 * Refreshes the document menu each time it opens, enabling and relabelling its items and applying
 * their shortcuts from the selection state and editability of the documents view for the owner's
 * document host. When the menu closes, its accelerators are cleared. The order of checks for
 * delete, add, remove and edit value matches the order used by the listeners that carry out those
 * actions, so each label names the action that would run.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.docking.WidgetUtils;
import t3.utils.docsview.DocumentSelectionState;
import t3.utils.docsview.DocumentsView;
import t3.utils.shortcuts.Action2;
import t3.utils.shortcuts.ShortcutHints;

class DocumentMenuListener extends MenuAdapter 
{	
	DocumentMenuListener(MainMenuBuilder menuBuilder, Menu documentsMenu,
			MenuItem deleteDocument, MenuItem removeField, MenuItem editDocument,
			MenuItem viewDocument, MenuItem addFieldValue, MenuItem renameField,
			MenuItem editValue)
	{
		this.owner = menuBuilder;
		this.menu = documentsMenu;
		this.deleteItem = deleteDocument;
		this.removeFieldItem = removeField;
		this.editItem = editDocument;
		this.viewItem = viewDocument;
		this.addItem = addFieldValue;
		this.renameItem = renameField;
		this.editValueItem = editValue;
	}
	final MainMenuBuilder owner;
	final Menu menu;
	final MenuItem deleteItem;
	final MenuItem removeFieldItem;
	final MenuItem editItem;
	final MenuItem viewItem;
	final MenuItem addItem;
	final MenuItem renameItem;
	final MenuItem editValueItem;

	@Override
	public void menuShown(MenuEvent e) 
	{
		// Called first so that the per-item settings below override it for the items this listener
		// holds.
		MainMenuBuilder.setOtherItemsEnabled(menu, true);

		final DocumentsView docsView = owner.appWindow.getDocumentsView(owner.documentHost);

		// reflect our selection
		DocumentSelectionState dc = new DocumentSelectionState(true);
		// With no view, a fresh state built with true is used and editable stays false, so every
		// item that depends on editability ends disabled; the view item still follows the state
		// alone.
		boolean editable = false;
		if (docsView != null) 
		{
			dc = docsView.getSelectionState();
			editable = docsView.isEditable();
		}

		// delete operations
		if (dc.canDeleteDocument()) 
		{
			// A deletable document is checked before a multi-item selection, and in both cases the
			// item is enabled only when the view is editable.
			deleteItem.setText("De&lete Document");
			ShortcutHints.applyShortcut(deleteItem, Action2.MAIN_MENU_DOCUMENT_REMOVE_DOCUMENT);
			deleteItem.setEnabled(editable);
			ShortcutHints.applyShortcut(removeFieldItem, Action2.MAIN_MENU_DOCUMENT_REMOVE_FIELD);
		}
		else if (dc.canDeleteSelectedItems())
		{
			deleteItem.setText("Delete Se&lected Items");
			// Multi-item deletion uses its own shortcut action in place of the single-document
			// one.
			ShortcutHints.applyShortcut(deleteItem, Action2.MAIN_MENU_DOCUMENT_REMOVE_MULTIPLE_DOCUMENTS);
			deleteItem.setEnabled(editable);
		}	
		else 
		{
			ShortcutHints.applyShortcut(deleteItem, Action2.MAIN_MENU_DOCUMENT_REMOVE_DOCUMENT);
			// When neither kind of deletion is allowed, the item keeps the single-document
			// shortcut but is disabled.
			deleteItem.setEnabled(false);
			ShortcutHints.applyShortcut(removeFieldItem, Action2.MAIN_MENU_DOCUMENT_REMOVE_FIELD);
		}

		// edit document
		editItem.setEnabled(dc.canEditDocument() && editable);
		ShortcutHints.applyShortcut(editItem, Action2.MAIN_MENU_DOCUMENT_EDIT_DOCUMENT);
		// view document
		viewItem.setEnabled(dc.canViewDocument());
		ShortcutHints.applyShortcut(viewItem, Action2.MAIN_MENU_DOCUMENT_VIEW_DOCUMENT);

		// add operation
		WidgetUtils.setEnabled(addItem, editable);
		ShortcutHints.applyShortcut(addItem, Action2.MAIN_MENU_DOCUMENT_ADD_FIELD);
		// The label follows the first allowed add action (field/value, then element, then column);
		// if none applies, the item is disabled even when the view is editable.
		if (dc.canAddFieldValue())
		{
			WidgetUtils.setText(addItem, "&Add Field/Value...");
		}
		else if (dc.canAddElement()) 
		{
			WidgetUtils.setText(addItem, "&Add Element...");
		}
		else if (dc.canAddColumn()) 
		{
			WidgetUtils.setText(addItem, "&Add Field (Column)...");
		}
		else 
		{
			WidgetUtils.setEnabled(addItem, false);
		}

		// Field removal is checked before element removal for the label, and both still need an
		// editable view.
		if (dc.canRemoveField()) 
		{
			WidgetUtils.setEnabled(removeFieldItem, editable);
			WidgetUtils.setText(removeFieldItem, "Re&move Field");	
		}
		else if (dc.canRemoveElement())
		{
			WidgetUtils.setEnabled(removeFieldItem, editable);
			WidgetUtils.setText(removeFieldItem, "Re&move Element");	
		}
		else 
		{
			WidgetUtils.setEnabled(removeFieldItem, false);
		}

		// Rename needs both a renamable field in the selection and an editable view.
		WidgetUtils.setEnabled(renameItem, dc.canRenameField() && editable);	
		ShortcutHints.applyShortcut(renameItem, Action2.MAIN_MENU_DOCUMENT_RENAME_FIELD);

		ShortcutHints.applyShortcut(editValueItem, Action2.MAIN_MENU_DOCUMENT_EDIT_VALUE);
		// Editing an existing value is checked before adding a new one; the shortcut is applied
		// above both branches, so it is set even when the item ends disabled.
		if (dc.canEditValue()) 
		{
			WidgetUtils.setEnabled(editValueItem, editable);
			WidgetUtils.setText(editValueItem, "&Edit Value / Type...");
		}
		else if (dc.canAddNewValue()) 
		{
			WidgetUtils.setEnabled(editValueItem, editable);
			WidgetUtils.setText(editValueItem, "Add N&ew Value...");
		}
		else 
		{
			WidgetUtils.setEnabled(editValueItem, false);
		}
	}

	/**
	 * Runs on each close and pairs with menuShown, which reapplies the shortcuts on the next open.
	 */
	@Override
	public void menuHidden(MenuEvent e) 
	{
		// ensure we clear all our accelerators
		MainMenuBuilder.clearOtherAccelerators(menu);
	}
}
