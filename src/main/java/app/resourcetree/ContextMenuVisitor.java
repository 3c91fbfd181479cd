/*
 * Adds context menu items for one right-clicked resource tree node, with one visit method for each
 * node type; each item calls into the host ResourceTreeView when chosen. Folders get the host's
 * expand item, and root nodes add "New query" after a separator. Team folders also get rename and
 * access items. Non-folder Mongo connections, saved items and resources get Open, plus Quick share
 * when the node is local and has a resource.
 */
package app.resourcetree;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import app.sharing.Resource;
import app.sharing.access.FolderPermissionsWizard;
import t3.h.c.quickshare.QuickShareDialog;
import t3.utils.gui.wizards.ModalWizard;
import t3.utils.gui.layout.Placement;

/**
 * Fills the resource tree's context menu for the right-clicked node: expand and collapse for
 * folders, new query for roots, rename and access for shared folders, open and quick share for
 * items.
 */
class ContextMenuVisitor implements NodeVisitor {

	final ResourceTreeView host;
	final Menu menu;

	ContextMenuVisitor(ResourceTreeView host, Menu menu) {
		this.host = host;
		this.menu = menu;
	}

	/**
	 * Items are appended in call order, so the order of calls in the visit methods is the order of
	 * the menu.
	 */
	private void item(String text, Runnable action) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(text);
		item.addListener(SWT.Selection, e -> action.run());
	}

	private void root(ConnectionRootNode node) {
		host.createExpandItem(node, menu);
		ResourceTreeView.ensureSeparator(menu);
		item("New &query...", () -> host.createQueryFor(node));
	}

	/**
	 * Folder nodes get the expand item and return early, so Open and Quick share never show for
	 * them.
	 */
	private void open(TreeNode node, boolean folder, Resource resource) {
		if (folder) {
			host.createExpandItem(node, menu);
			return;
		}
		item("&Open", () -> host.openNode(node));
		quickShare(node, resource);
	}

	private void quickShare(TreeNode node, Resource resource) {
		// Quick share needs both a resource and a local node; SavedItemNode passes null, so it
		// never gets this item.
		if (resource != null && node.isLocal()) {
			item("Quick &share...", () -> new QuickShareDialog(host.getShell(), resource).open());
		}
	}

	@Override
	public void visit(LocalResourcesNode node) {
		root(node);
	}

	@Override
	public void visit(TeamFolderNode node) {
		root(node);
		ResourceTreeView.ensureSeparator(menu);
		item("&Rename shared folder...", () -> host.renameFolder(node));
		item("&Manage access...", () -> {
			ModalWizard dialog = new ModalWizard(host.getShell(), new FolderPermissionsWizard(node.getProject()), Placement.LEFT,
					false, false, true);
			dialog.setSize(580, 476);
			dialog.open();
		});
	}

	@Override
	public void visit(MongoFolderNode node) {
		host.createExpandItem(node, menu);
	}

	@Override
	public void visit(SqlFolderNode node) {
		host.createExpandItem(node, menu);
	}

	@Override
	public void visit(TaskFolderNode node) {
		host.createExpandItem(node, menu);
	}

	@Override
	public void visit(BookmarkFolderNode node) {
		host.createExpandItem(node, menu);
	}

	@Override
	public void visit(MongoConnectionNode node) {
		open(node, node.getResource().getMetadata().isFolder(), node.getConnection());
	}

	@Override
	public void visit(SqlConnectionNode node) {
		if (node.getResource().getMetadata().isFolder()) {
			host.createExpandItem(node, menu);
		} else {
			// Non-folder SQL connections get Quick share but no Open item, unlike Mongo
			// connections.
			quickShare(node, node.getConnection());
		}
	}

	@Override
	public void visit(SavedItemNode node) {
		open(node, node.getRecord().isFolder(), null);
	}

	@Override
	public void visit(ResourceNode node) {
		open(node, node.getResource().getMetadata().isFolder(), node.getSettings());
	}
}
