/*
 * The menu and tree constructors share duplicate. It asks for a new collection name and copies the
 * single selected collection into it with a server-side $out aggregation, then refreshes the
 * parent node.
 */
package app.eldanex.gui;

import java.util.List;

import org.bson.Document;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;

import t3.utils.MongoNameValidator;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.opentree.CollectionNode;

/**
 * Duplicate Collection: copies the selected collection, documents and all, to a new collection of
 * the same database through an aggregation with $out.
 */
class DuplicateCollectionListener extends MenuRunListener
{
	DuplicateCollectionListener(MainMenuBuilder owner)
	{
		super(() -> duplicate(owner.appWindow));
	}

	DuplicateCollectionListener(ConnectionTree owner)
	{
		super(() -> duplicate(owner.appWindow));
	}

	private static void duplicate(AppWindow window)
	{
		List<?> selected = window.getConnectionTree().getSelectedItems();
		// Anything but exactly one selected collection node returns silently.
		if (selected.size() != 1 || !(selected.get(0) instanceof CollectionNode node))
		{
			return;
		}
		// The validator's first message, if any, blocks OK, and null lets the name through; for
		// example, orders is offered as orders_copy.
		InputDialog dialog = new InputDialog(window.getShell(), "Duplicate Collection", "Name of the copy of " + node.getName() + ":",
				node.getName() + "_copy", text -> MongoNameValidator.validateCollectionName(text).stream().findFirst().orElse(null));
		if (dialog.open() != Window.OK)
		{
			return;
		}
		try
		{
			// A pipeline with only $out copies every document, and toCollection runs it without
			// reading any results.
			node.getConnection().getDatabase(node.getDatabaseName()).getCollection(node.getName())
					.aggregate(List.of(new Document("$out", dialog.getValue()))).toCollection();
			window.getController().refresh(node.getConnection(), node.getParent(), null);
		}
		catch (RuntimeException e)
		{
			MessageDialogs.showError(window.getShell(), "Duplicate Collection", e);
		}
	}
}
