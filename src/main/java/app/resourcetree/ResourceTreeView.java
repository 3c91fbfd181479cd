/*
 * Builds a panel that holds a JFace tree of resource nodes, with drag-and-drop moves, double-click
 * opening and a right-click context menu. TreeContentProvider supplies the nodes and
 * ConnectionTreeLabelProvider supplies their labels. Double-click and menu display both take the
 * data of the first selected row and pass that TreeNode to a visitor (DoubleClickNodeVisitor or
 * ContextMenuVisitor). The visitors call back into helpers here such as createExpandItem,
 * ensureSeparator, renameFolder and createQueryFor. The popup menu is emptied and rebuilt every
 * time it is shown, and a right mouse press first moves the selection to the row under the cursor.
 */
package app.resourcetree;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import t3.eldanex.gui.bookmark.BookmarkManager;
import t3.eldanex.gui.bookmark.FolderBookmark;
import t3.eldanex.gui.query.AddNewQueryDialog;
import t3.eldanex.mongodb.app.AppController;
import app.sharing.notification.NotificationUtils;
import t3.utils.AppInfo;
import t3.utils.Feature;
import t3.utils.analytics.ActivityLogger;
import t3.utils.gui.AcceleratorMenuItem;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.dialogs.TabNameDialog;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.gui.theming.Theme;
import t3.utils.shortcuts.Action2;
import t3.utils.shortcuts.ShortcutBinder;
import t3.utils.shortcuts.ShortcutHints;
import t3.utils.shortcuts.ShortcutRegistry;
import t3.utils.query.tabs.QueryActionSource;
import t3.utils.query.tabs.QueryManagerTab;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.widgets.TreeViewerUtils;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;

public class ResourceTreeView extends Composite {

	private final Tree tree;
	private final TreeViewer viewer;
	AppWindow appWindow;
	private TreeContentProvider provider;

	public ResourceTreeView(final AppWindow appWindow, Composite parent) {
		super(parent, SWT.NONE);
		this.appWindow = appWindow;
		setLayout(LayoutBuilder.create().margins(1, 1).build());

		tree = (Tree) WidgetFactory.TREE.create(this);
		tree.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());

		// The border colour comes from the theme key "smooth-border", with the system gray passed
		// as the fallback.
		addPaintListener(e -> WidgetUtils.drawBorder(e.gc, this, Theme.getColor("smooth-border", Display.getDefault().getSystemColor(SWT.COLOR_GRAY)), true, false, false, false));
		
		viewer = new TreeViewer(tree);
		// Newly added elements are expanded two levels in JFace's counting, so top-level nodes
		// show their direct children.
		viewer.setAutoExpandLevel(2);
		provider = new TreeContentProvider(appWindow, viewer);
		viewer.setLabelProvider(new ConnectionTreeLabelProvider());
		viewer.setContentProvider(provider);
		// The content provider must already be set before setInput, because JFace rejects an input
		// when no content provider exists.
		viewer.setInput(provider.getRootNodes());

		final Transfer[] types = new Transfer[] { TextTransfer.getInstance() };
		// Both listeners come from one handler instance, so the drag side and the drop side share
		// its state; only move operations are offered.
		final DragDropHandler dragDropHandler = new DragDropHandler("MRTree", viewer);
		viewer.addDragSupport(DND.DROP_MOVE, types, dragDropHandler.getDragListener());
		viewer.addDropSupport(DND.DROP_MOVE, types, dragDropHandler.getDropListener());

		tree.addMouseListener(MouseListener.mouseDoubleClickAdapter(event -> {
			// Only a left-button double-click opens a node.
			if (event.button != 1) {
				return;
			}
			final TreeItem[] selection = tree.getSelection();
			if (selection == null || selection.length == 0) {
				return;
			}
			// With a multiple selection, only the first selected row is used.
			final Object object = selection[0].getData();
			if (object instanceof TreeNode) {
				openNode((TreeNode) object);
			} else {
				Logger.error("Unknown element found in My Resources tree: " + object);
			}
		}));

		tree.addMouseListener(MouseListener.mouseDownAdapter(event -> {
			// Only the right button is handled here, so the popup is built for the row that was
			// actually clicked rather than the earlier selection.
			if (event.button != 3) {
				return;
			}
			// The row is found from the click's y position alone, with x held at 0; a press below
			// the last row finds nothing and leaves the selection as it was.
			final TreeItem item = tree.getItem(new Point(0, event.y));
			if (item == null) {
				return;
			}
			tree.setSelection(item);
		}));

		final Menu menu = new Menu(tree.getShell(), SWT.POP_UP);
		tree.setMenu(menu);
		menu.addMenuListener(MenuListener.menuShownAdapter(event -> {
			// Old items are disposed first so they don't pile up across openings; with an empty
			// selection the menu then stays empty.
			Arrays.stream(menu.getItems()).forEach(Widget::dispose);

			final TreeItem[] selection = tree.getSelection();
			if (selection == null || selection.length == 0) {
				return;
			}
			final Object object = selection[0].getData();
			if (object instanceof TreeNode) {
				showContextMenu(menu, (TreeNode) object);
			} else {
				Logger.error("Unknown element found in My Resources tree: " + object);
			}
		}));
		initToolbar();
	}

	public TreeContentProvider getContentProvider() {
		return provider;
	}

	/**
	 * Reloads the tree contents.
	 */
	public void refresh() {
		// Once the tree widget is disposed, reloading would touch dead widgets, so the call does
		// nothing.
		if (WidgetUtils.isDisposed(viewer.getTree())) {
			return;
		}
		// The provider is reloaded before the shared folders are added back.
		provider.reload();
		provider.addSharedFolders(false);
	}

	private void initToolbar() {
		final ShortcutRegistry reg = new ShortcutRegistry();
		reg.bind(Action2.GENERAL_REMOVE_ITEM).then(() -> {
			// Do nothing.
		});
		reg.bind(Action2.GENERAL_EXPAND_ALL).then(viewer::expandAll);
		reg.bind(Action2.GENERAL_COLLAPSE_ALL).then(viewer::collapseAll);
		ShortcutBinder.bind(tree, reg);
	}

	public void openNode(final TreeNode currentNode) {
		// The visitor picks the open behaviour by the node's concrete type.
		currentNode.accept(new DoubleClickNodeVisitor(this));
	}

	public void toggleExpanded(final TreeNode currentNode) {
		// Flips the node's current expansion, so calling it twice leaves the node as it was.
		viewer.setExpandedState(currentNode, !viewer.getExpandedState(currentNode));
	}

	final AppController getAppModel() {
		return appWindow.getController();
	}

	// --- context menu created for right mouse click item selection ----------------------------

	public void showContextMenu(final Menu menu, final TreeNode node) {
		node.accept(new ContextMenuVisitor(this, menu));
	}

	/**
	 * Creates the menu items to expand or collapse the current node.
	 * 
	 * @return The item that expands or collapses only the current node.
	 */
	public MenuItem createExpandItem(final TreeNode currentNode, final Menu menu) {
		final Collection<? extends TreeNode> children = currentNode.getChildren();
		// Recursive expand and collapse entries are offered only when at least one child has
		// children of its own; a node whose children are all leaves gets the single entry alone.
		final boolean hasGrandChildren = children.stream().anyMatch(c -> !c.getChildren().isEmpty());
		final MenuItem expandItem;
		// The label follows the node's current state: an expanded node offers Collapse, a
		// collapsed one offers Expand.
		if (viewer.getExpandedState(currentNode)) {
			expandItem = addMenuItem(menu, "&Collapse",
					event -> viewer.setExpandedState(currentNode, false));
			if (hasGrandChildren) {
				final MenuItem collapseRecursively = addMenuItem(menu, "&Collapse recursively", event -> {
					TreeViewerUtils.collapseRecursively(viewer, true);
				});
				ShortcutHints.applyShortcut(collapseRecursively, Action2.GENERAL_COLLAPSE_RECURSIVELY);
			}
		} else {
			expandItem = addMenuItem(menu, "&Expand",
					event -> viewer.setExpandedState(currentNode, true));
			if (hasGrandChildren) {
				final MenuItem expandRecursively = addMenuItem(menu, "&Expand recursively", event -> {
					TreeViewerUtils.expandRecursively(viewer, true);
				});
				ShortcutHints.applyShortcut(expandRecursively, Action2.GENERAL_EXPAND_RECURSIVELY);
			}
		}
		// Connection root nodes also get entries that act on the whole tree rather than just this
		// node.
		if (currentNode instanceof ConnectionRootNode) {
			final MenuItem expandAll = addMenuItem(menu, "&Expand all folders", event -> viewer.expandAll());
			ShortcutHints.applyShortcut(expandAll, Action2.GENERAL_EXPAND_ALL);
			final MenuItem collapseAll = addMenuItem(menu, "&Collapse all folders", event -> viewer.collapseAll());
			ShortcutHints.applyShortcut(collapseAll, Action2.GENERAL_COLLAPSE_ALL);
		}
		// A node with no children still gets the entry, but disabled; it is returned so the
		// calling visitor can adjust it further.
		expandItem.setEnabled(!children.isEmpty());
		return expandItem;
	}

	private MenuItem addMenuItem(final Menu menu, final String label, final Consumer<SelectionEvent> listener) {
		return addIconMenuItem(menu, label, null, listener);
	}

	private AcceleratorMenuItem addIconMenuItem(final Menu menu, final String label, final IconName image, final Consumer<SelectionEvent> listener) {
		final AcceleratorMenuItem menuItem = new AcceleratorMenuItem(menu, SWT.PUSH);
		menuItem.setText(label);

		// A plain item without an icon is initialized; an item with an icon only gets its image
		// set.
		if (image == null) {
			menuItem.initialize();
		} else {
			menuItem.setImage(IconLoader.load(image));
		}

		menuItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(listener));
		return menuItem;
	}

	static void ensureSeparator(final Menu menu) {
		// No separator is added to an empty menu or after one that already ends in a separator.
		// Calling it twice in a row therefore adds only one, and a menu never starts with one.
		if (menu.getItemCount() == 0 || (menu.getItem(menu.getItemCount() - 1).getStyle() & SWT.SEPARATOR) != 0) {
			return;
		}
		new MenuItem(menu, SWT.SEPARATOR);
	}

	/**
	 * Renames the selected folder after prompting for the new name.
	 */
	final void renameFolder(final TeamFolderNode folderNode) {
		final TabNameDialog dlg = new TabNameDialog(appWindow.getShell(), "Rename shared folder", "Type the new name for the shared folder", folderNode.getProject().getName(),
				BookmarkManager.folderNameValidator(),
				true);
		if (dlg.open() == Window.OK) {
			// The lookup runs inside a lambda, so its result is carried out through this mutable
			// holder.
			final AtomicBoolean ab = new AtomicBoolean(true);
			BusyIndicator.showWhile(appWindow.getShell().getDisplay(), () -> {
				// The lookup uses the folder's id as a hex string plus the name typed in the
				// dialog.
				if (NotificationUtils.findInvitationByFolder(folderNode.getProject().getId().toHexString(), dlg.getValue()) == null) {
					ab.set(false);
				} else {
					ab.set(true);
				}
			});
			// The error is shown only when the lookup returned null.
			if (!ab.get()) {
				MessageDialogs.showError(appWindow.getShell(), "Renaming Folder Failed", "The folder \"" + folderNode.getProject().getName() + "\" could not be renamed.");
			}
		}
	}

	/**
	 * Opens a new query dialog for the selected node to create a new query bookmark.
	 */
	public void createQueryFor(ConnectionRootNode connectionRootNode) {
		// When the feature check fails, no dialog opens.
		if (!AppInfo.checkFeature(appWindow.getShell(), Feature.SAVED_QUERIES_AND_HISTORY)) {
			return;
		}
		// Connection roots that are neither local resources nor team folders leave the parent
		// null, and then nothing happens.
		FolderBookmark parentFolder = null;
		if (connectionRootNode instanceof LocalResourcesNode) {
			parentFolder = BookmarkManager.getRootFolder();
		} else if (connectionRootNode instanceof TeamFolderNode) {
			parentFolder = BookmarkManager.getFolderFor(((TeamFolderNode) connectionRootNode).getProject());
		}
		if (parentFolder != null) {
			final AddNewQueryDialog dlg = new AddNewQueryDialog(appWindow.getShell(), parentFolder);
			// The dialog is opened only through this supplier, which yields true when the user
			// confirmed with OK.
			ActivityLogger.INSTANCE.logBookmarkAdded(QueryManagerTab.MY_RESOURCES, QueryActionSource.NEW_QUERY_CONTEXT_MENU,
					() -> dlg.open() == Dialog.OK);
		}
	}

	public Tree getTree() {
		return tree;
	}

	/**
	 * Selects the tree item of the given node and scrolls it into view.
	 * 
	 * @param  node
	 */
	public void revealItem(final TreeNode node) {
		if (node == null) {
			return;
		}
		// A breadth-first walk over the existing TreeItems, so a node with no item created yet is
		// not found. The first item whose data is the very same node object (checked by identity,
		// not equals) is selected and scrolled to.
		final TreeItem[] items = tree.getItems();
		if (items == null) {
			return;
		}
		Queue<TreeItem> queue = new ArrayDeque<>(Arrays.asList(items));
		while (!queue.isEmpty()) {
			TreeItem item = queue.poll();
			if (item.getData() == node) {
				tree.select(item);
				tree.showItem(item);
				break;
			}
			// A node with no matching item simply ends the walk with nothing selected.
			queue.addAll(Arrays.asList(item.getItems()));
		}
	}

	@Override
	public void setBackground(Color color) {
		super.setBackground(color);
		// The colour is passed on to the tree so it matches the surrounding panel.
		tree.setBackground(color);
	}
}
