/*
 * Handles the save dialog's add-folder action. It creates a folder under the folder mapped from
 * the tree's selected node, named uniquely within that parent, registers it, then refreshes and
 * relays out the tree and reveals the new folder.
 */
package t3.eldanex.gui.query;

import java.time.Instant;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

import t3.eldanex.gui.bookmark.BookmarkManager;
import t3.eldanex.gui.bookmark.FolderBookmark;

class NewFolderListener extends SelectionAdapter {
final Composite parentComposite;
final SaveQueryDialog dialog;

NewFolderListener(SaveQueryDialog dialog, Composite parentComposite) {
	this.dialog = dialog;
	this.parentComposite = parentComposite;
}

@Override
public void widgetSelected(SelectionEvent e) {
	// Without a tree or a selected node there is no parent folder, so nothing happens.
	if (dialog.folderTree == null || dialog.folderTree.getSelectedNode() == null) {
		return;
	}
	String defaultName = "New Folder";
	FolderBookmark parentFolder = dialog.folderFor(dialog.folderTree.getSelectedNode());
	assert parentFolder != null;
	// e.g. "New Folder(1)" when "New Folder" already exists there.
	String name = dialog.uniqueName(parentFolder.getId(), defaultName);
	final FolderBookmark childFolder = new FolderBookmark(name, Instant.now(), parentFolder.getId());
	// The tree is updated only when the registry accepts the folder.
	if (BookmarkManager.FOLDERS.add2(childFolder)) {
		dialog.folderTree.refresh();
		parentComposite.layout(true, true);
		dialog.folderTree.revealFolder(childFolder, true);
	}
}
}
