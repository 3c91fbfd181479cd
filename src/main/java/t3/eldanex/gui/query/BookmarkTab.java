/*
 * Builds the query-manager tab: a toolbar row, then a content area holding a tree container and a
 * horizontal split pane with an info panel. The tree panel reports selection changes through two
 * callbacks. One passes the selected HistoryItem to the info panel, and the other passes a
 * SelectionState that enables or disables the toolbar buttons. Each toolbar button has an adapter
 * that reaches back into this tab's treePanel field. The only saved state is whether the info pane
 * is visible: createState writes it, and the saved-state constructor reads it back and toggles to
 * match.
 */
package t3.eldanex.gui.query;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.eldanex.gui.bookmark.HistoryItem;
import app.resourcetree.ConnectionRootNode;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.SplitPane;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.ao.tabs.TabContent;
import t3.utils.FeatureFlags;
import t3.utils.Refreshable;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.shortcuts.Action2;
import t3.utils.shortcuts.ShortcutHints;
import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;

public class BookmarkTab extends TabContent implements CopyOperation, Refreshable, QueryPage
{
	/**
	 * Loaded once when the class is initialized and shared by the Load button of every instance.
	 */
	private static final Image openIcon = IconLoader.load(IconName.Open);

	private final ObjectInfoPanel infoPanel;
	private final SplitPane splitPane;

	// Toolbar items.
	private ToolItem newQueryItem;
	private ToolItem newSharedFolderItem;
	private ToolItem newFolderItem;
	/**
	 * Package-visible so LoadAdapter can anchor its drop-down menu to this item.
	 */
	ToolItem loadItem;
	private ToolItem quickEditItem;
	private ToolItem deleteItem;
	private ToolItem duplicateItem;
	private ToolItem infoPaneItem;

	/**
	 * Starts false, so the info panel is created hidden and the first toggle shows it.
	 */
	protected boolean infoPaneVisible = false;

	/**
	 * Package-visible because the toolbar adapters read it; most of them return early while it is
	 * null.
	 */
	QueryTreePanel2 treePanel;

	/**
	 * Same string that BookmarkTabState.getType returns.
	 */
	private static final String TAB_TYPE = "BookmarkTab";

	/**
	 * Factory that also runs initialize from TabContent; the public constructor does not run it by
	 * itself.
	 */
	public static BookmarkTab create(Composite parent)
	{
		BookmarkTab bookmarkTab = new BookmarkTab(parent);
		bookmarkTab.initialize();
		return bookmarkTab;
	}

	public BookmarkTab(Composite parent)
	{
		super(parent, SWT.NONE);

		this.setLayoutData(LayoutDataBuilder.create()
			.align(SWT.FILL, SWT.FILL)
			.grab(true, true)
			.build());

		this.setLayout(LayoutBuilder.fillDefaults().build());

		// Added first, so the toolbar is this composite's first child, ahead of the content area.
		createToolbar(this);

		WidgetUtils.applyTheme(this);

		Composite content = new Composite(this, SWT.NONE);
		content.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
		content.setLayout(LayoutBuilder.fillDefaults()
				.margins(8, 8)
				.spacing(0, 5)
				.build());

		Composite treeContainer = new Composite(content, SWT.NONE);
		treeContainer.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
		treeContainer.setLayout(LayoutBuilder.create()
				.columns(3)
				.margins(0, 0)
				.spacing(-1, 0)
				.build());

		// Created before createTreePanel because the tree panel is handed this split pane.
		splitPane = new SplitPane(content, SWT.HORIZONTAL | SWT.SMOOTH);
		splitPane.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
		splitPane.setSashWidth(WidgetUtils.scale(8));

		createTreePanel(treeContainer);

		// Hidden at start to match infoPaneVisible.
		infoPanel = new ObjectInfoPanel(splitPane);
		infoPanel.setVisible(infoPaneVisible);

		// Passes one weight per child currently in the split pane: a single child takes the full
		// width, and two children split 70 to 30.
		if (splitPane.getChildren().length == 1)
			splitPane.setWeights(new int[] { 100 });
		else
			splitPane.setWeights(new int[] { 70, 30 });


	}

	BookmarkTab(BookmarkTabState saved, ParamMap paramMap)
	{
		// Builds the widgets under the Composite stored in the parameter map under the key
		// "parent".
		this((Composite) paramMap.get("parent"));

		if (saved.get("showInfoPane") != null)
		{
			boolean show = (Boolean) saved.get("showInfoPane");
			// Toggles only when the saved value differs from the current false default, so the
			// pane ends up as it was saved; with the team sharing flag off, the saved value is
			// ignored and the pane stays hidden.
			if (FeatureFlags.TEAM_SHARING.isEnabled() && show != infoPaneVisible)
				toggleInfoPane();
		}

	}

	private void createToolbar(Composite parent)
	{
		Composite toolbarContainer = new Composite(parent, SWT.NONE);
		toolbarContainer.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
		toolbarContainer.setLayout(LayoutBuilder.fillDefaults()
			.columns(2)
			.margins(8, 5)
			.build());

		ToolBar toolbar = (ToolBar) WidgetFactory.TOOLBAR.create(toolbarContainer);
		toolbar.setLayoutData(LayoutDataBuilder.create()
				.grab(true, false)
				.build());

		// The shared-folder and info-pane buttons are created only when team sharing is enabled;
		// otherwise those fields stay null.
		if (FeatureFlags.TEAM_SHARING.isEnabled())
		{
			newSharedFolderItem = new ToolItem(toolbar, SWT.PUSH);
			newSharedFolderItem.setImage(IconLoader.load(IconName.TeamSharingAddFolder));
			newSharedFolderItem.setText("New shared folder");
			newSharedFolderItem.addSelectionListener(new NewSharedFolderAdapter(this));

			WidgetUtils.addSeparator(toolbar);
		}

		newQueryItem = new ToolItem(toolbar, SWT.PUSH);
		newQueryItem.setImage(IconLoader.load(IconName.NewQueryIcon));
		newQueryItem.setText("New query");
		newQueryItem.addSelectionListener(new NewQueryAdapter(this));
		ShortcutHints.setToolTip(newQueryItem,"Add a new query", Action2.BOOKMARK_NEW_QUERY,"");

		newFolderItem = new ToolItem(toolbar, SWT.PUSH);
		newFolderItem.setImage(IconLoader.load(IconName.NewBookmarkFolder));
		newFolderItem.setText("New folder");
		newFolderItem.addSelectionListener(new NewFolderAdapter(this));
		ShortcutHints.setToolTip(newFolderItem,"Add a new folder", Action2.BOOKMARK_NEW_FOLDER,"");

		WidgetUtils.addSeparator(toolbar);

		loadItem = new ToolItem(toolbar, SWT.PUSH);
		loadItem.setImage(openIcon);
		loadItem.setText("Load");
		loadItem.addSelectionListener(new LoadAdapter(this));
		ShortcutHints.setToolTip(loadItem,"Load the selected query", Action2.BOOKMARK_OPEN_QUERY,"");

		quickEditItem = new ToolItem(toolbar, SWT.PUSH);
		quickEditItem.setImage(IconLoader.load(IconName.Edit));
		quickEditItem.setText("Quick edit");
		quickEditItem.addSelectionListener(new QuickEditAdapter(this));
		ShortcutHints.setToolTip(quickEditItem,"Quick edit the selected query", Action2.BOOKMARK_EDIT_QUERY,"");

		duplicateItem = new ToolItem(toolbar, SWT.PUSH);
		duplicateItem.setImage(IconLoader.load(IconName.Duplicate));
		duplicateItem.setText("Duplicate");
		duplicateItem.addSelectionListener(new DuplicateAdapter(this));
		ShortcutHints.setToolTip(duplicateItem,"Duplicate all selected queries and folders", Action2.BOOKMARK_DUPLICATE,"");

		deleteItem = new ToolItem(toolbar, SWT.PUSH);
		deleteItem.setImage(IconLoader.load(IconName.Delete));
		deleteItem.setText("Delete");
		deleteItem.addSelectionListener(new DeleteAdapter(this));
		ShortcutHints.setToolTip(deleteItem,"Delete selected folder and queries", Action2.BOOKMARK_DELETE,"");

		// A second toolbar, end-aligned in the container's second column, holds the info-pane
		// button.
		ToolBar endToolbar = (ToolBar) WidgetFactory.TOOLBAR.create(toolbarContainer);
		endToolbar.setLayoutData(LayoutDataBuilder.create()
			.align(SWT.END, SWT.CENTER)
			.indent(0, 5)
			.build());
		endToolbar.setLayout(LayoutBuilder.create()
			.build());

		if (FeatureFlags.TEAM_SHARING.isEnabled())
		{
			infoPaneItem = new ToolItem(endToolbar, SWT.PUSH);
			infoPaneItem.setImage(IconLoader.load(IconName.Info));
			infoPaneItem.setText("Show info pane");
			infoPaneItem.addSelectionListener(new InfoPaneAdapter(this));
		}
	}

	/**
	 * Called by the tree panel when the selection changes. New query and New folder need exactly
	 * one selected node, and any folder in the selection disables Load, Quick edit, Duplicate and
	 * Delete. For example, a single selected query gives hasSingleSelection true and hasFolders
	 * false, so Quick edit is enabled; Load also needs allQueries to be false.
	 */
	private void updateToolbar(SelectionState state)
	{
		WidgetUtils.setEnabled(newSharedFolderItem, FeatureFlags.TEAM_SHARING.isEnabled());

		boolean singleItem = state.hasSingleSelection && !state.hasFolders ;

		WidgetUtils.setEnabled(newQueryItem, state.hasSingleSelection);
		WidgetUtils.setEnabled(newFolderItem, state.hasSingleSelection);

		WidgetUtils.setEnabled(loadItem, state.hasSingleSelection && !state.hasFolders && !state.allQueries);

		WidgetUtils.setEnabled(quickEditItem, singleItem);

		WidgetUtils.setEnabled(duplicateItem, state.hasSelection && !state.hasFolders);

		WidgetUtils.setEnabled(deleteItem, state.hasSelection && !state.hasFolders);
	}

	private void createTreePanel(Composite container)
	{
		// The tree panel calls updateInfoPanel with the selected HistoryItem and updateToolbar
		// with each new SelectionState; the last consumer does nothing.
		this.treePanel = new QueryTreePanel2(this,splitPane, container, (Consumer<HistoryItem>) this::updateInfoPanel, (Consumer<SelectionState>) this::updateToolbar, null, (Consumer<Void>) r ->{});
	}

	/**
	 * Flips infoPaneVisible and reflects it in the button text, the panel's visibility and the
	 * panel content. It relies on infoPaneItem existing, which happens only when team sharing is
	 * enabled.
	 */
	public void toggleInfoPane()
	{
		if (infoPanel == null)
		{
			return;
		}

		// Redraw stays off while several layout changes happen, and the finally block turns it
		// back on even if a step throws.
		splitPane.setRedraw(false);
		try
		{
			infoPaneVisible = !infoPaneVisible;

			if (!WidgetUtils.isDisposed(infoPaneItem))
				infoPaneItem.setText(infoPaneVisible ? "Hide info pane" : "Show info pane");

			// The item's parent is the end toolbar, and that toolbar's parent is the toolbar
			// container; laying that container out again lets the changed button text take its new
			// width.
			Composite tabFolder = infoPaneItem.getParent().getParent();
			tabFolder.layout(true, true);

			infoPanel.setVisible(infoPaneVisible);

			// Content is loaded only when showing: the first selected query, or null, which
			// updateInfoPanel turns into the "Info unavailable" message.
			if (infoPaneVisible && treePanel != null)
			{
				HistoryItem item = null;
				List<HistoryItem> selected = treePanel.getSelectedQueries();
				if (!selected.isEmpty())
					item = selected.get(0);

				updateInfoPanel(item);
			}

			splitPane.layout(true, true);
		}
		finally
		{
			splitPane.setRedraw(true);
			// Runs after every toggle, even one that threw partway, and flags the tab as modified.
			markModified();
		}
	}

	/**
	 * Takes Object so it can serve as the tree panel's HistoryItem callback; anything that is not
	 * a HistoryItem, including null, shows a fixed message instead of details.
	 */
	private void updateInfoPanel(Object item)
	{
		if (infoPanel == null)
		{
			return;
		}

		splitPane.setRedraw(false);
		try
		{

			if (item instanceof HistoryItem)
			{
				infoPanel.setItem((HistoryItem) item);
				infoPanel.showDetails();
			}
			else
			{
				infoPanel.showMessage("Info unavailable");
			}
			splitPane.layout(true, true);
		}
		finally
		{
			splitPane.setRedraw(true);
		}
	}

	public boolean isInfoPaneVisible()
	{
		return infoPaneVisible;
	}

	/**
	 * Ignored until the tree panel exists.
	 */
	public void setRootNode(ConnectionRootNode rootItem)
	{
		if (this.treePanel == null)
			return;
		this.treePanel.setRootItem(rootItem);
	}

	public static String getSubordinateStateKey()
	{
		return "bookmarkTab";
	}

	@Override
	public void refresh()
	{
	}

	@Override
	public boolean isModified()
	{
		return false;
	}

	@Override
	public PropertyBag getState()
	{
		return createState();
	}

	/**
	 * Stores infoPaneVisible under showInfoPane, the key the saved-state constructor reads back.
	 */
	public BookmarkTabState createState()
	{
		BookmarkTabState staye =  new BookmarkTabState();
		staye.put("showInfoPane", infoPaneVisible);

		return staye;
	}
}
