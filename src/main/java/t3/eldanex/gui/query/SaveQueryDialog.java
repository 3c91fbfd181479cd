/*
 * Dialog that asks for a name and a target folder to save an item whose kind comes from
 * treeProvider. When team sharing is on, it also shows a read-only checkbox. The constructor takes
 * the starting folder from the source item and, when append is set, pre-fills the source's
 * normalized name. create builds the widgets and then loadSelection reveals that folder and
 * focuses the name field. okPressed resolves the selected tree node to a folder through folderFor,
 * rejects a missing selection or a name longer than 125 characters, and asks before overwriting a
 * different item with the same name. The results are exposed through getName, getFolderId and
 * getSavedItem.
 */
package t3.eldanex.gui.query;

import java.util.UUID;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.eldanex.gui.AppWindow;
import t3.eldanex.gui.bookmark.BookmarkManager;
import t3.eldanex.gui.bookmark.FolderBookmark;
import t3.eldanex.gui.bookmark.FolderBookmarks;
import t3.eldanex.gui.bookmark.HistoryItem;
import app.resourcetree.ConnectionRootNode;
import app.resourcetree.LocalResourcesNode;
import app.resourcetree.ResourceNode;
import app.resourcetree.TeamFolderNode;
import app.resourcetree.TreeNode;
import t3.utils.FeatureFlags;
import t3.utils.NounPair;
import t3.utils.Platform;
import t3.utils.TextUtils2;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.HintTextField;
import t3.utils.gui.dialogs.BaseDialog;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.query.tabs.NameLengthMessages;
import t3.utils.query.tabs.QueryManagerTab;
import t3.utils.t.history.ui.edit.BookmarkEditDialog;

public class SaveQueryDialog extends BaseDialog implements BookmarkEditDialog {


	private final boolean saveAsNew;
	/**
	 * Set in okPressed to the item that already has the chosen name in the chosen folder, or null
	 * if there is none.
	 */
	private HistoryItem savedItem;

	private final HistoryItem sourceItem;

	/**
	 * Kept trimmed by the name field's change listener; it stays empty unless the dialog was
	 * opened with append.
	 */
	private String name = "";

	private HintTextField nameText;
	/**
	 * Starts as the source item's parent folder and is replaced in okPressed by the id of the
	 * folder selected in the tree.
	 */
	private UUID folderId;

	private ToolBar locationToolBar;
	private ToolItem addFolderItem;

	private Button readOnlyButton;

	QueryTreePanel folderTree;

	private final QueryManagerTab treeProvider;
	private final NounPair queryType;

	public SaveQueryDialog(Shell shell, HistoryItem sourceItem, boolean append, QueryManagerTab treeProvider) {
		super(shell, "SaveQueryDialog_" , true);
		this.sourceItem = sourceItem;
		// sourceItem must not be null; it is dereferenced right away.
		this.folderId = sourceItem.getParentId2();

		this.treeProvider = treeProvider;

		if (append) {
			// Example: a source name of "  Sales  " (already normalized) pre-fills the field with
			// "Sales". Without append, the field starts empty.
			name = TextUtils2.normalizeName(sourceItem.getName()).trim();
		}

		saveAsNew = true;
		// queryType supplies the noun used in every label, title and message of the dialog.
		queryType = QueryManagerTab.getQueryType(treeProvider);
		setInitialSize(370, 489);
	}

	@Override
	public void create() {
		super.create();
		// Runs after super.create because it needs nameText and folderTree, which createDialogArea
		// builds during create.
		loadSelection();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		final Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(LayoutBuilder.create().margins(5, 5).spacing(10, 10).build());
		container.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
		// A Return key press without Ctrl is allowed to traverse, which lets it trigger the
		// default Save button.
		container.addTraverseListener(e -> {
			if (e.detail == SWT.TRAVERSE_RETURN
					&& (e.stateMask & SWT.CTRL) == 0) {
				e.doit = true;
			}
		});

		createNameField(container, name);
		//Add top margin
		Label l = new Label(container, SWT.HORIZONTAL);
		l.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());

		buildLocationPanel(container);

		if (FeatureFlags.TEAM_SHARING.isEnabled()) {
			buildReadOnlyControls(container);
		}

		return container;
	}

	@Override
	public void createNameField(Composite parent, String name) {
		Label label = new Label(parent, SWT.BEGINNING);
		label.setLayoutData(LayoutDataBuilder.create().align(SWT.LEFT, SWT.CENTER).build());
		label.setText(String.format("%s name", queryType.capitalized()));
		WidgetUtils.markAsHeading(label);
		nameText = new HintTextField(parent, name);
		nameText.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
		nameText.setText(name);
		// Example: typing "  Q1 " stores "Q1" and enables Save, while typing only spaces stores ""
		// and disables Save.
		nameText.addChangeListener(() -> {
			this.name = nameText.getValue().orElse("").trim();
			if (this.name.isEmpty()) {
				getButton(IDialogConstants.OK_ID).setEnabled(false);
			}
			else {
				getButton(IDialogConstants.OK_ID).setEnabled(true);
			}
		});
	}

	private void buildLocationPanel(Composite parent) {
		Label label = new Label(parent, SWT.NONE);
		label.setLayoutData(LayoutDataBuilder.create().align(SWT.LEFT, SWT.CENTER).build());
		label.setText(String.format("%s location", queryType.capitalized()));
		WidgetUtils.markAsHeading(label);	
		Composite locationTree = new Composite(parent, SWT.NONE);
		locationTree.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
		locationTree.setLayout(LayoutBuilder.create().spacing(0, 0).margins(0, 0, 0, 0).margins(-1,0).build());
		locationToolBar = (ToolBar) WidgetFactory.TOOLBAR.create(locationTree);
		locationToolBar.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());

		addFolderItem = new ToolItem(locationToolBar, SWT.PUSH);
		addFolderItem.setText("&Add new folder");
		addFolderItem.setImage(IconLoader.load(IconName.Add));
		// The listener receives both the dialog and the parent composite it builds into.
		addFolderItem.addSelectionListener(new NewFolderListener(this, parent));

		folderTree = new QueryTreePanel(locationTree, treeProvider);
	}

	// Appends a counter to the name until no folder with that name exists in the given folder
	 final String uniqueName(UUID folderId, String name) {
		String test = name.trim();
		HistoryItem bookmark= BookmarkManager.FOLDERS.findByName(test, folderId);
		if (bookmark!=null) {
			String candidate = "";
			int index = 0;
			do {
				candidate = test + "(" + ++index + ")";
				bookmark= BookmarkManager.FOLDERS.findByName(candidate, folderId);
			}
			while (bookmark!=null);
			test = candidate;
		}
		return test;
	}

	/**
	 * Heading label spanning two columns, followed by a two-column row that holds the checkbox and
	 * an info icon.
	 */
	private void buildReadOnlyControls(Composite parent) {
		Label label = new Label(parent, SWT.NONE);
		label.setLayoutData(LayoutDataBuilder.create().align(SWT.LEFT, SWT.CENTER).span(2, 1).build());
		label.setText("Read-only lock");
		label.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
		Composite cb = new Composite(parent, SWT.NONE);
		cb.setLayout(LayoutBuilder.create().spacing(0, 0).columns(2).build());
		readOnlyButton = new Button(cb, SWT.CHECK);
		readOnlyButton.setText(String.format("Make %s read-only", queryType));
		readOnlyButton.addSelectionListener(new ReadOnlyListener(this));
		WidgetUtils.createInfoIcon(cb, String.format("Make current %s read only for other users. Todo add more detail.", queryType));
	}

	protected void loadSelection() {
		if (sourceItem!=null) {
			// If the stored folder id is not found, the tree reveals the root folder instead.
			FolderBookmark folder= (FolderBookmark) BookmarkManager.FOLDERS.findById(folderId);
			if (folder==null) {
				folder= BookmarkManager.getRootFolder();
			}
			folderTree.revealFolder(folder, false);
		}

		if (!WidgetUtils.isDisposed(nameText)) {
			// The field is re-set to the normalized name before it takes focus.
			nameText.setText(TextUtils2.normalizeName(name));
			nameText.setFocus();
		}
	}

	/**
	 * Maps a tree node to a folder: a LocalResourcesNode gives the root folder, and a
	 * TeamFolderNode gives its project's folder. A ResourceNode holding a FolderBookmark gives
	 * that folder by its resource id; any other ResourceNode gives its parent folder. Every other
	 * node type yields null. UUID.fromString throws IllegalArgumentException on a malformed id.
	 */
	final FolderBookmark folderFor(TreeNode node) {
		FolderBookmark folder = null;
		if (node instanceof ConnectionRootNode) {
			ConnectionRootNode crn = (ConnectionRootNode) node;
			if (crn instanceof LocalResourcesNode) {
				folder = FolderBookmarks.getInstance().getRootFolder();
			}
			else if (crn instanceof TeamFolderNode) {
				folder = BookmarkManager.getFolderFor(((TeamFolderNode) crn).getProject());
			}
		}
		else if (node instanceof ResourceNode) {
			ResourceNode rn = (ResourceNode) node;
			if (rn.getSettings() instanceof FolderBookmark) {
				folder = (FolderBookmark) BookmarkManager.FOLDERS.findById(UUID.fromString(rn.getResource().getMetadata().getResourceId()));
			}
			else {
				String id=rn.getSettings().getParentId();
				folder = (FolderBookmark) BookmarkManager.FOLDERS.findById(UUID.fromString(id));
			}
		}

		return folder;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Save and Cancel buttons, ordered per platform
		if (Platform.isWindows()) {
			createButton(parent, IDialogConstants.OK_ID, "&Save", true);
			createButton(parent, IDialogConstants.CANCEL_ID, "&Cancel", false);
		}
		else {
			createButton(parent, IDialogConstants.CANCEL_ID, "&Cancel", false);
			createButton(parent, IDialogConstants.OK_ID, "&Save", true);
		}

	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(String.format("Save %s", queryType));
	}

	@Override
	protected void okPressed() {

		// Stops here and leaves the dialog open when no tree node is selected.
		if (folderTree.getSelectedNode()==null) {
			MessageDialogs.showError(getShell(), "No Folder Selection", String.format("Please select a folder location to save %s.", queryType));
			return;
		}

		// The result of folderFor is dereferenced, so the selected node must map to a folder.
		// folderId and savedItem are updated before the length check, so they reflect the
		// selection even when the save is rejected.
		folderId = folderFor(folderTree.getSelectedNode()).getId();
		// The duplicate lookup searches the source item's own registry in the chosen folder.
		savedItem = sourceItem.getRegistry().findByName(name, folderId);

		// Example: a 126-character name is rejected and the dialog stays open; exactly 125
		// characters is accepted.
		if (name.trim().length() > 125) {
			MessageDialogs.showError(AppWindow.getInstance().getShell(), String.format("%s name is too long", queryType.singular()), NameLengthMessages.nameTooLongMessage(queryType.singular()));
			return;
		}

		if (savedItem != null) {
			// The match is the item being saved, so saving over it needs no confirmation.
			if (savedItem.getId().equals(sourceItem.getId()))  {
				//Same bookmark.  allow dialog to process overwrite (save)
			}
			else {
				// If the user declines, the method returns and the dialog stays open so another
				// name or folder can be chosen.
				if (!MessageDialogs.confirm(getShell(), "Name already in use", String.format("A %s of this type named \"%s\" already exists. Do you want to overwrite it?", queryType, name))) return;
			}
		}
		// Reached only after every check has passed.
		super.okPressed();
	}

	@Override
	protected void cancelPressed() {
		super.cancelPressed();
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	public HistoryItem buildItem() throws Exception {

		return null;
	}

	public String getName() {
		return name;
	}

	public UUID getFolderId() {
		return folderId;
	}

	public HistoryItem getSavedItem() {
		return savedItem;
	}
}
