/*
 * Shows a dialog for creating a query bookmark, with a name field, a folder location combo, a type
 * selector and a stack of four editors, one for each query type except FOLDER. Choosing a type
 * brings the matching editor panel to the top. On Save, buildItem has the selected editor create
 * the item, names it from the trimmed field and takes its parent from the location combo, whose
 * entries line up index for index with the folder list. okPressed then saves the item through its
 * BookmarkManager, and asks first before replacing an item of the same name in the same folder.
 */
package t3.eldanex.gui.query;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.bookmark.BookmarkManager;
import t3.eldanex.gui.bookmark.FolderBookmark;
import t3.eldanex.gui.bookmark.HistoryItem;
import t3.eldanex.gui.editor.BookmarkDataTableDefaults;
import t3.eldanex.gui.aggregation.AggregationBookmarkType;
import t3.eldanex.gui.sqltab.ChartBookmark;
import t3.utils.Platform;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.collectionview.JsonText;
import t3.utils.gui.ChoiceCombo;
import t3.utils.gui.TextChangeListener;
import t3.utils.gui.HintTextField;
import t3.utils.gui.dialogs.BaseDialog;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.query.tabs.NameLengthMessages;
import t3.utils.t.history.ui.edit.AggregationBookmarkEditor;
import t3.utils.t.history.ui.edit.BookmarkEditDialog;
import t3.utils.t.history.ui.edit.BookmarkEditor;
import t3.utils.t.history.ui.edit.ChartBookmarkEditor;
import t3.utils.t.history.ui.edit.JsonBookmarkEditor;
import t3.utils.t.history.ui.edit.ShellScriptBookmarkEditor;

/**
 * Dialog for creating a new bookmark. This dialog changes shape depending on the selected query type.
 *
 */
public class AddNewQueryDialog extends BaseDialog implements BookmarkEditDialog {

	public AddNewQueryDialog(final Shell parentShell, final HistoryItem initialQuery) {
		super(parentShell, "AddNewQueryDialog_", true);

		this.initialQuery = initialQuery;
		setInitialSize(600, 516);
	}

	@Override
	public void create() {
		// This fills locationCombo, which createDialogArea builds, so the call comes after
		// super.create() rather than in the constructor.
		super.create();
		populateLocations();
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		final var container = (Composite) super.createDialogArea(parent);
		// Two columns give each of the three rows above the editors a label cell and an input
		// cell.
		container.setLayout(LayoutBuilder.create().columns(2).equalWidth(false).spacing(10, 10).margins(10, 10).build());
		container.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());

		/**
		 * Let Return without Ctrl perform its traversal.
		 */
		container.addTraverseListener(e -> {
			if (SWT.TRAVERSE_RETURN == e.detail && (e.stateMask & SWT.CTRL) == 0) {
				e.doit = true;
			}
		});

		createNameField(container, "New query"); // Label + Text
		createLocationSelector(container); // Label + Combo
		createQueryTypeSelector(container); // Label + Combo

		WidgetUtils.setSpacing(container, new Point(2, 1));

		// The stack spans both columns and takes the remaining space; its four children share one
		// StackLayout, which shows only topControl.
		editorStack = new Composite(container, SWT.NONE);
		editorStack.setLayoutData(LayoutDataBuilder.create().span(2, 1).grab(true, true).build());
		collectionPanel = createJsonPanel(editorStack);
		sqlPanel = createDocumentPanel(editorStack);
		aggregationPanel = createScriptPanel(editorStack);
		scriptPanel = createShellScriptPanel(editorStack);
		// default('collection')
		var layout = new StackLayout();
		// Starts on the collection panel, matching the selector's initial COLLECTION choice and
		// its stored currentSelection.
		layout.topControl = collectionPanel;
		editorStack.setLayout(layout);
		return container;
	}

	/**
	 * Adds exactly one entry per folder, even when the path cannot be built, so combo index i
	 * always stands for locations.get(i), which buildItem relies on.
	 */
	protected void populateLocations() {
		for (int i = 0; i < locations.size(); i++) {
			var node = (FolderBookmark) locations.get(i);
			try {

				locationCombo.add(node.getPathString(this.locations));
				// When the initial item is a folder, that folder itself is selected; for any other
				// item, the folder holding it is selected. With no match nothing is selected, and
				// the new item gets no parent.
				if (initialQuery instanceof FolderBookmark) {
					if (Objects.equals(initialQuery.getId(), node.getId())) {
						locationCombo.select(i);
					}
				} else {
					if (Objects.equals(initialQuery.getParentId2(), node.getId())) {
						locationCombo.select(i);
					}
				}

			} catch (IllegalStateException e) {
				locationCombo.add("<INVALID>");
			}
		}
	}

	/**
	 * The four panel builders share the same two-column grid and 600 by 400 size hint, and each
	 * builds its editor on a fresh starter item stamped with the current time; this one starts
	 * from an empty JSON object.
	 */
	private Composite createJsonPanel(Composite parent) {
		var bookmarkPanel = new Composite(parent, SWT.NONE);
		bookmarkPanel.setLayout(LayoutBuilder.create().columns(2).spacing(10, 10).build());
		bookmarkPanel.setLayoutData(LayoutDataBuilder.create().hint(600, 400).grab(true, true).build());

		final JsonText jsonText = new JsonText("{}");
		collectionEditor = new JsonBookmarkEditor(bookmarkPanel, jsonText);

		return bookmarkPanel;
	}

	private Composite createDocumentPanel(Composite parent) {
		var bookmarkPanel = new Composite(parent, SWT.NONE);
		bookmarkPanel.setLayout(LayoutBuilder.create().columns(2).spacing(10, 10).build());
		bookmarkPanel.setLayoutData(LayoutDataBuilder.create().hint(600, 400).grab(true, true).build());

		final ChartBookmark chartBookmark = new ChartBookmark("", Instant.now());
		sqlEditor = new ChartBookmarkEditor(bookmarkPanel, chartBookmark);

		return bookmarkPanel;
	}

	private Composite createScriptPanel(Composite parent) {
		var bookmarkPanel = new Composite(parent, SWT.NONE);
		bookmarkPanel.setLayout(LayoutBuilder.create().columns(2).spacing(10, 10).build());
		bookmarkPanel.setLayoutData(LayoutDataBuilder.create().hint(600, 400).grab(true, true).build());
		// The aggregation editor starts from a template script with an empty pipeline.
		final AggregationBookmarkType chartBookmark = new AggregationBookmarkType("db = db.getSiblingDB(\"testDb\");\ndb.getCollection(\"testColl\").aggregate(\n  [\n  \n  ],\n  {\n   \"allowDiskUsage\" : false\n  }\n);\n",
				Instant.now());
		aggregationEditor = new AggregationBookmarkEditor(bookmarkPanel, chartBookmark);
		return bookmarkPanel;
	}

	private Composite createShellScriptPanel(Composite parent) {
		var bookmarkPanel = new Composite(parent, SWT.NONE);
		bookmarkPanel.setLayout(LayoutBuilder.create().columns(2).spacing(10, 10).build());
		bookmarkPanel.setLayoutData(LayoutDataBuilder.create().hint(600, 400).grab(true, true).build());
		final BookmarkDataTableDefaults tmpEditedBookmark = new BookmarkDataTableDefaults("", Instant.now());
		scriptEditor = new ShellScriptBookmarkEditor(bookmarkPanel, tmpEditedBookmark);
		return bookmarkPanel;
	}

	Composite collectionPanel;
	Composite scriptPanel;
	Composite sqlPanel;
	Composite aggregationPanel;
	Composite editorStack;

	/**
	 * Returns early when the type is already showing, so repeated events cause no relayout; the
	 * chosen type is stored on the selector under currentSelection for the next comparison.
	 */
	private void showEditor(final QueryType selected) {
		StackLayout layout = (StackLayout) editorStack.getLayout();

		final QueryType current = (QueryType) queryTypeSelector.getData("currentSelection");
		if (selected == current) {
			return;
		}
		queryTypeSelector.setData("currentSelection", selected);

		// Each offered type has its own panel; FOLDER is never offered, and the default branch
		// leaves the top control unchanged.
		switch (selected) {
		case COLLECTION:
			layout.topControl = collectionPanel;
			break;
		case SCRIPT:
			layout.topControl = scriptPanel;
			break;
		case SQL:
			layout.topControl = sqlPanel;
			break;
		case AGGREGATION:
			layout.topControl = aggregationPanel;
			break;
		default:
			break;
		}
		// A StackLayout shows a new topControl only after the composite is laid out again.
		editorStack.layout();
	}

	/**
	 * Maps the selector's current type to its editor; returns null once the selector is disposed.
	 */
	private BookmarkEditor currentEditor() {
		BookmarkEditor editor = null;
		if (!WidgetUtils.isDisposed(queryTypeSelector)) {
			final QueryType tmpSelected = (QueryType) queryTypeSelector.getSelection();
			switch (tmpSelected) {
			case COLLECTION:
				editor = collectionEditor;
				break;
			case SCRIPT:
				editor = scriptEditor;
				break;
			case SQL:
				editor = sqlEditor;
				break;
			case AGGREGATION:
				editor = aggregationEditor;
				break;
			default:
				break;
			}
		}
		return editor;
	}

	@Override
	public HistoryItem buildItem() throws Exception {

		// The limit of 125 is checked on the untrimmed text, so trailing spaces count toward it,
		// yet the item is given the trimmed name.
		String name = currentEditor().getEditedText(queryNameField);
		if (name.length() > 125) {
			throw new NameTooLongException(NameLengthMessages.nameTooLongMessage("query"));
		}

		// The selected editor builds the item from its own content; if that throws, okPressed
		// reports it as invalid input.
		final HistoryItem newItem = currentEditor().createItem();
		newItem.setName(name.trim());

		/*
		 * Determine parentId from locationCombo
		 */
		int parentIndex = locationCombo.getSelectionIndex();
		// No selection gives a root-level item with no parent; otherwise the index maps straight
		// into the folder list, because populateLocations adds one entry per folder.
		if (parentIndex < 0) {
			newItem.setParentId(null);
		} else if (parentIndex <= locations.size()) {
			final FolderBookmark parentFolder = (FolderBookmark) locations.get(parentIndex);
			newItem.setParentId(parentFolder.getId());
		}

		return newItem;
	}

	private void createQueryTypeSelector(Composite container) {
		final var queryTypeLabel = new Label(container, SWT.NONE);
		queryTypeLabel.setText("Query type:");
		queryTypeLabel.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());

		// Every QueryType except FOLDER, in enum order.
		final List<QueryType> choices = Arrays.stream(QueryType.values()).filter(f -> !f.equals(QueryType.FOLDER)).toList();

		final var bookmarkTypeSelector = new ChoiceCombo<>(container, choices, QueryType.COLLECTION,
				(QueryType v) -> v.getDescription());

		bookmarkTypeSelector.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
		bookmarkTypeSelector.setOnChange(this::showEditor);
		// Seeds the stored selection with COLLECTION, so showEditor ignores a repeat of the
		// starting choice.
		bookmarkTypeSelector.setData("currentSelection", bookmarkTypeSelector.getSelection());
		queryTypeSelector = bookmarkTypeSelector;
	}

	@Override
	public void createNameField(final Composite container, final String uriRoot) {
		final var queryNameLabel = new Label(container, SWT.NONE);
		queryNameLabel.setText("Query name:");
		queryNameLabel.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
		final var nameRow = new Composite(container, SWT.NONE);
		nameRow.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
		nameRow.setLayout(LayoutBuilder.fillDefaults().margins(2, 0).build());
		// uriRoot serves as both the hint and the starting text, so the dialog opens with a
		// non-blank name.
		queryNameField = new HintTextField(nameRow, uriRoot);
		queryNameField.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
		queryNameField.setText(uriRoot);
		// Save is enabled only while the trimmed name is non-blank; an absent value counts as
		// blank, and so does a name of only spaces.
		queryNameField.addChangeListener((TextChangeListener) () -> {
			var text = queryNameField.getValue().orElse("").trim();
			if (text.isEmpty()) {
				getButton(OK).setEnabled(false);
			} else {
				getButton(OK).setEnabled(true);
			}
		});
	}

	private void createLocationSelector(Composite container) {
		final var locationLabel = new Label(container, SWT.NONE);

		locationLabel.setText("Location:");
		locationLabel.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
		locationCombo = (Combo) WidgetFactory.COMBO.create(container);
		locationCombo.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).build());
		locationCombo.setEnabled(true);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Windows puts Save before Cancel and other platforms the reverse; Save is the default
		// button either way, and & marks the mnemonic letter.
		if (Platform.isWindows()) {
			createButton(parent, OK, "&Save", true);
			createButton(parent, CANCEL, "&Cancel", false);
		} else {
			createButton(parent, CANCEL, "&Cancel", false);
			createButton(parent, OK, "&Save", true);
		}
	}

	/**
	 * Null until okPressed builds an item. It is set before the save runs, so it holds the built
	 * item even when the user declines an overwrite or the add fails.
	 */
	public HistoryItem getResult() {
		return resultQuery;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Add new query");
	}

	@Override
	protected void okPressed() {

		final HistoryItem item;
		try {
			// NameTooLongException is caught before the general Exception so it gets its own title
			// and message.
			item = buildItem();
		} catch (NameTooLongException e) {
			Logger.error(e.getMessage(), e);
			MessageDialogs.showError(getShell(), "Query name is too long", e.getMessage());
			return;
		} catch (Exception e) {
			Logger.error(e.getMessage(), e);
			MessageDialogs.showError(getShell(), "Invalid Query Input",
					"The query contains error(s). Please review the query content.\n\n" + e.getMessage());
			return;
		}
		resultQuery = item;

		// The save runs through WidgetUtils.runIfAlive on the display.
		WidgetUtils.runIfAlive(WidgetUtils.getDisplay(), (java.lang.Runnable) () -> {
			final BookmarkManager bookmarkManager = item.getRegistry();
			// Looks the name up within the same parent; an existing item with the same id does not
			// count as a clash.
			final HistoryItem existingItem = bookmarkManager.findByName(item.getName(), item.getParentId2());
			if (existingItem != null && !item.getId().equals(existingItem.getId())) {
				if (!MessageDialogs.confirm(getShell(), "Name already in use",
						String.format("A %s of this type named \"%s\" already exists. Do you want to overwrite it?", item.getXmlNames(), item.getName()),
						"Overwrite")) {
					// Declining returns without closing the dialog, so the user can rename or pick
					// another location.
					return;
				} else {
					bookmarkManager.removeByName(existingItem.getName(), existingItem.getParentId2());
				}
			}
			// add2 reports whether the item was stored, and the dialog closes only when it was.
			final boolean isAdded = bookmarkManager.add2(item);
			// The existing item is also passed to deleteAll, but only after the new one was added.
			if (existingItem != null && isAdded) {
				bookmarkManager.deleteAll(List.of(existingItem));
			}
			if (isAdded) {
				super.okPressed();
			} else {
				Logger.warn("Failed to edit query " + item.getName());
				// Put back the item that was removed for the overwrite.
				if (existingItem != null && !item.getId().equals(existingItem.getId())) {
					bookmarkManager.add2(existingItem);
				}
			}
		});
	}

	/**
	 * Read once when the dialog is built, so folders added while it is open are not listed; this
	 * order sets the combo's entry order and buildItem's index lookup.
	 */
	private final List locations = BookmarkManager.FOLDERS.listAll();
	/**
	 * Package-private; besides the type choice, it carries the currentSelection data that
	 * showEditor compares against.
	 */
	ChoiceCombo queryTypeSelector;

	private HintTextField queryNameField;
	private Combo locationCombo;

	private BookmarkEditor collectionEditor;
	private BookmarkEditor scriptEditor;
	private BookmarkEditor sqlEditor;
	private BookmarkEditor aggregationEditor;

	private final HistoryItem initialQuery;
	private HistoryItem resultQuery;
}
