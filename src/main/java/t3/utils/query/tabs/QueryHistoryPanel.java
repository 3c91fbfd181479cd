/*
 * Builds and runs a history tab made of a button bar, a filterable table of past queries backed by
 * a BoundedHistory store, and a detail pane inside a split pane. createControls must run first,
 * because most other methods dereference the table, splitter, headers or button bar it creates.
 * Rows flow from historyStore.search into the table through notifyStatus, which hands its UI work
 * to runIfAlive on the display. Deletes and clears change the store under a busy cursor and then
 * call notifyStatus again with an empty filter. Selection actions read the table's selection and
 * pass one HistoryItem to one of the injected BiConsumer callbacks.
 */
package t3.utils.query.tabs;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.bookmark.BoundedHistory;
import t3.eldanex.gui.bookmark.HistoryItem;
import t3.eldanex.gui.query.QueryPreviewPanel;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.SplitPane;
import t3.utils.docking.WidgetFactory;
import t3.utils.analytics.ActivityLogger;
import t3.utils.NounPair;
import t3.utils.gui.icons.IconName;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.theming.Theme;

/**
 * The panel is passed to its own HistoryTable, which calls back into it for selection and item
 * events.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class QueryHistoryPanel implements QueryTabActions, ItemActionHandler {
    // Holds the rows. Search, removeItems and clear all go through this store, and the table is
    // refilled from it afterwards.
    private final BoundedHistory historyStore;
    // Derived once from the tab in the constructor and used for the preview header titles.
    private final NounPair queryType;
    private final QueryManagerTab tab;
    // Used as the filter for the first fill and restored by refreshViewer; an empty string stands
    // in when it is absent.
    private final Optional<String> initialFilter;
    private final TabHost host;
    // Receives (item, false) from loadSelected. When it is null, loadSelected only logs and
    // returns.
    private final BiConsumer applyAction;
    // Receives (item, false) from applySelected. When it is null, applySelected only logs and
    // returns.
    private final BiConsumer loadAction;
    // handles actions on the selected history item
    private final BiConsumer itemActionHandler;
    private final BookmarkTabController callbacks;
    // Parent of both the splitter and the collapse header. It is laid out again each time that
    // header is shown or hidden.
    private Composite previewArea;
    // Holds the history table, and is the control that expandPreview maximizes.
    private Composite previewContent;
    // Collapse header, kept out of the layout except while the preview is expanded.
    private Composite previewHeader;
    private ActionButtonBar actionButtons;

    // Created by createExtras during createPreviewPane. It displays the item chosen in the table.
    private QueryPreviewPanel detailPanel;
    private HistoryTable historyTable;
    private Composite root;
    private SplitPane splitter;

    // Only stores its arguments and derives queryType; no widgets exist until createControls runs.
    public QueryHistoryPanel(TabHost host, QueryManagerTab tab,
                             BoundedHistory historyStore,
                             BiConsumer applyAction,
                             BiConsumer loadAction,
                             BiConsumer itemActionHandler,
                             BookmarkTabController callbacks,
                             Optional<String> initialFilter) {

        this.host = host;
        this.tab = tab;
        this.historyStore = historyStore;

        this.applyAction = applyAction;
        this.loadAction = loadAction;
        this.itemActionHandler = itemActionHandler;

        this.callbacks = callbacks;

        this.initialFilter = initialFilter;
        this.queryType = QueryManagerTab.getQueryType(tab);
    }

    @Override
    public NounPair getQueryType() {
        return queryType;
    }

    @Override
    public Composite createControls(Composite parent) {
        root = new Composite(parent, SWT.NONE);
        root.setLayout(LayoutBuilder.fillDefaults().build());

        // Top strip that hosts the action button bar.
        Composite widget = new Composite(root, SWT.NONE);
        widget.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        widget.setLayout(LayoutBuilder.fillDefaults()
                .margins(8, 5)
                .build());

        createBookmarkBar(widget);

        // divider
        t3.utils.docking.WidgetUtils.addSeparator(root);

        // Passed to the HistoryTable as its notifications area.
        Composite header = new Composite(root, SWT.NONE);
        header.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        header.setLayout(LayoutBuilder.fillDefaults()
                .margins(8, 8)
                .spacing(-1, 0)
                .build());

        // Holds the splitter and the collapse header. Both of these are toggled by collapsePreview
        // and expandPreview.
        previewArea = new Composite(root, SWT.NONE);
        previewArea.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        previewArea.setLayout(LayoutBuilder.fillDefaults()
                .margins(8, 8, 0, 8)
                .spacing(0, 8)
                .build());

        // widget for maximize and minimize
        splitter = new SplitPane(previewArea, SWT.VERTICAL);
        splitter.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        splitter.setSashWidth(t3.utils.docking.WidgetUtils.scale(8));

        // preview
        previewContent = new Composite(splitter, SWT.NONE);
        previewContent.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        previewContent.setLayout(LayoutBuilder.create().build());

        // The table lives in previewContent, the splitter's first child, and receives this panel
        // both as its handler and as its custom filter.
        historyTable = new HistoryTable(previewContent,
                tab,
                this,
                    // column title
                Arrays.asList(getColumnTitle(), "Execution date and time"),
                // custom filter
                this,
                // notifications
                header
        );

        // Both preview parts must exist before collapsePreview runs, because it reads
        // previewHeader's GridData and calls the splitter.
        createPreviewHeader(previewArea);
        createPreviewPane(splitter);

        // Start in the split view, with the collapse header hidden.
        collapsePreview();

        // table + details
        if (splitter.getChildren() != null && splitter.getChildren().length == 1) {
            // A single child takes the whole height. Otherwise the first two children share it 60
            // to 40.
            splitter.setWeights(new int[] {100});
        } else {
            splitter.setWeights(new int[] {60, 40});
        }

        // First fill of the table, using the initial filter or an empty string. isClear is false,
        // so the table is not closed.
        notifyStatus(initialFilter.orElse(""), false);

        return root;
    }

    @Override
    public void notifyStatus(String filter, boolean isClear) {
        // sync with latest items
        List<HistoryItem> result = historyStore.search(filter);

        // The store is searched synchronously on the caller's thread, and only the widget updates
        // run here. With isClear set, onClose closes the table right after its items are set,
        // before the state refresh and the selection update.
        t3.utils.docking.WidgetUtils.runIfAlive(
                t3.utils.docking.WidgetUtils.getDisplay(),
                () -> {
                    historyTable.setItems(result);

                    if (isClear) {
                        onClose();
                    }

                    // sync table with state
                    refreshState();

                    // let listeners update themselves
                    updateSelectionState(detailPanel, historyTable);
                });
    }

    @Override
    public void refreshViewer() {
        // Throws away any typed filter by restoring the initial filter text, or an empty one, and
        // reapplying it. Does nothing before the table or its filter exists.
        if (historyTable != null && historyTable.getFilter() != null) {
            historyTable.getFilter().setFilterText(initialFilter.orElse(""));
            historyTable.getFilter().applyFilter();
        }
    }

    // Builds the collapse header used in the expanded state: a bordered two-column row with the
    // title label and an up-arrow tool item. Double-clicking the header background collapses the
    // preview through PreviewCollapseListener. The label and the tool item have their own adapters
    // bound to this panel.
    protected void createPreviewHeader(Composite parent) {
        previewHeader = new Composite(parent, SWT.BORDER);
        previewHeader.setLayout(LayoutBuilder.create()
                .columns(2)
                .build());
        previewHeader.setLayoutData(LayoutDataBuilder.create()
                .grab(true, false)
                .align(SWT.FILL, SWT.CENTER)
                .build());
        previewHeader.addMouseListener(new PreviewCollapseListener(this));

        // left label
        Label textControl = new Label(previewHeader, SWT.NONE);
        textControl.setText(String.format("%s preview", queryType.capitalized()));
        textControl.setLayoutData(LayoutDataBuilder.create()
                .align(SWT.LEFT, SWT.CENTER)
                .grab(true, false)
                .build());
        textControl.addMouseListener(new FirstActionDoubleClickAdapter(this));

        // right buttons
        ToolBar toolBar = (ToolBar) WidgetFactory.TOOLBAR.create(previewHeader);
        ToolItem toolItem = new ToolItem(toolBar, SWT.PUSH);
        toolItem.setImage(IconLoader.load(IconName.CollapseUp));
        toolItem.addSelectionListener(new FirstActionSelectionAdapter(this));
    }

    protected void collapsePreview() {
        // Undoes expandPreview by clearing the maximized control, so every splitter child shows
        // again.
        splitter.setMaximizedControl(null);

        // top header
        GridData layoutData = (GridData) previewHeader.getLayoutData();
        layoutData.heightHint = 0;
        // exclude together with a zero height hint stops the hidden header from reserving space.
        // layout(true, true) then recomputes the whole preview area so the change shows at once.
        layoutData.exclude = true;
        previewHeader.setVisible(false);

        previewArea.layout(true, true);
    }

    // Builds the second splitter child: a bordered pane with a header row (title and expand tool
    // item) above the detail panel. The header draws its border in the theme color
    // "smooth-border", or in system gray when the theme has none.
    protected void createPreviewPane(Composite composite) {
        Composite pane = new Composite(composite, SWT.BORDER);
        pane.setLayout(LayoutBuilder.create()
                .margins(0, 0)
                .spacing(0, 0)
                .build());
        pane.setLayoutData(LayoutDataBuilder.create()
                .grab(true, false)
                .align(SWT.FILL, SWT.CENTER)
                .build());

        // header + extra
        Composite header = new Composite(pane, SWT.NONE);
        header.setLayout(LayoutBuilder.create()
                .columns(2)
                .build());
        header.setLayoutData(LayoutDataBuilder.create()
                .grab(true, false)
                .align(SWT.FILL, SWT.CENTER)
                .build());
        header.addMouseListener(new SecondActionDoubleClickAdapter(this));
        header.addPaintListener(event ->
                t3.utils.docking.WidgetUtils.drawBorder(event.gc, header,
                        Theme.getColor("smooth-border", Display.getDefault().getSystemColor(SWT.COLOR_GRAY)),
                    false, true, false, false));

        // left label
        Label textControl = new Label(header, SWT.NONE);
        textControl.setText(String.format("%s preview", queryType.capitalized()));
        textControl.setLayoutData(LayoutDataBuilder.create()
                .align(SWT.LEFT, SWT.CENTER)
                .grab(true, false)
                .build());
        textControl.addMouseListener(new ThirdActionDoubleClickAdapter(this));

        // right expand
        ToolBar toolBar = (ToolBar) WidgetFactory.TOOLBAR.create(header);
        ToolItem toolItem = new ToolItem(toolBar, SWT.PUSH);
        toolItem.setImage(IconLoader.load(IconName.ExpandDown));
        toolItem.addSelectionListener(new SecondActionSelectionAdapter(this));

        // detailPanel is created here, so it exists as soon as createControls has passed
        // createPreviewPane. notifyStatus hands it to updateSelectionState.
        createExtras(pane);
    }

    protected void expandPreview() {
        // Maximizing previewContent leaves only the table visible in the splitter and hides the
        // detail pane.
        splitter.setMaximizedControl(previewContent);

        // top header
        GridData layoutData = (GridData) previewHeader.getLayoutData();
        // -1 is SWT.DEFAULT, which returns the header to its natural height once it is back in the
        // layout.
        layoutData.heightHint = -1;
        layoutData.exclude = false;
        previewHeader.setVisible(true);

        previewArea.layout(true, true);
    }

    // Maps the tab to the first column's title. Any tab other than the four known ones logs a
    // warning and gets "Undefined".
    private String getColumnTitle() {
        String title;
        if (QueryManagerTab.COLLECTION_TAB.equals(tab)) {
            title = "Query";
        } else if (QueryManagerTab.SQL_TAB.equals(tab)) {
            title = "SQL query";
        } else if (QueryManagerTab.INTELLI_SHELL.equals(tab)) {
            title = "Shell script";
        } else if (QueryManagerTab.AGGREGATION_EDITOR.equals(tab)) {
            title = "Aggregation pipeline";
        } else {
            Logger.warn("Undefined column title");
            title = "Undefined";
        }
        return title;
    }


    @Override
    public void createBookmarkBar(Composite parent) {
        // The four lambdas ignore their argument. Save, delete and clear map to onSave, onDelete
        // and onClear in the order the bar receives them, and the fourth does nothing.
        actionButtons = new ActionButtonBar(
                parent,
                TabTitleFormat.HISTORY,
                tab,
                nil -> onSave(),
                nil -> onDelete(),
                nil -> onClear(),
                nil -> {}
        );
    }

    private void onSave() {
        notifyItemAction(QueryActionSource.QUERY_HISTORY_SAVE_BUTTON);
    }

    private void onDelete() {
        deleteSelected();
    }

    // Clearing reuses onActivate, which asks for confirmation and then empties the whole store,
    // not only the selected rows.
    private void onClear() {
        onActivate();
    }

    @Override
    public BoundedHistory getSelectionFilter() {
        // Returns the same store the panel searches, so callers work on the same rows the table
        // shows.
        return historyStore;
    }

    @Override
    public void createExtras(Composite parent) {
        detailPanel = new QueryPreviewPanel(parent, tab);
    }

    @Override
    public void setSaveEnabled(boolean saveEnabled) {
        // DO NOTHING
    }

    @Override
    public void onClose() {
        // A no-op until createControls has built the table.
        if (historyTable == null) {
            return;
        }

        historyTable.close();
    }

    @Override
    public List getSelectedItems() {
        // Requires createControls to have run, because the table reference is not null-checked
        // here.
        return historyTable.getSelectedItems();
    }

    @Override
    public void loadSelected() {
        if (applyAction == null) {
            Logger.debug("Consumer is null to apply method");
            return;
        }

        List<HistoryItem> list = getSelectedItems();
        boolean invalid = validateListSelection(root, list);
        if (invalid) {
            return;
        }

        HistoryItem item = list.get(0);

        ActivityLogger.INSTANCE.logHistoryItemApplied(tab);

        // update tab content
        applyAction.accept(item, false);

        // close the dialog
        host.closeDialog();
    }

    @Override
    public void applySelected() {
        if (loadAction == null) {
            Logger.debug("Consumer is null to apply method");
            return;
        }

        List<HistoryItem> list = getSelectedItems();
        boolean invalid = validateListSelection(root, list);
        if (invalid) {
            return;
        }

        HistoryItem item = list.get(0);

        // update tab content
        loadAction.accept(item, false);

        // close the dialog
        host.closeDialog();
    }

    @Override
    public void deleteSelected() {
        List<HistoryItem> selectedItems = getSelectedItems();
        if (null == selectedItems || selectedItems.isEmpty()) {
            Logger.debug("No item selected");
            return;
        }

        int size = selectedItems.size();
        if (!confirmDelete(root, size)) {
            return;
        }

        t3.utils.docking.WidgetUtils.runWithBusyCursor(
                t3.utils.docking.WidgetUtils.getDisplay(),
                () -> {
                    boolean success = historyStore.removeItems(selectedItems);
                    if (!success) {
                        return;
                    }
                    t3.utils.docking.WidgetUtils.runIfAlive(
                        root,
                        () -> notifyStatus("", false));
                });
    }

    @Override
    public void onActivate() {
        if (!confirmClear(root, "the history")) {
            return;
        }

        t3.utils.docking.WidgetUtils.runWithBusyCursor(
                t3.utils.docking.WidgetUtils.getDisplay(),
                () -> {
                    historyStore.clear();
                    t3.utils.docking.WidgetUtils.runIfAlive(
                            root,
                            () -> notifyStatus("", false));
                });
    }

    // Passes exactly one selected item, together with the action source, to itemActionHandler. A
    // missing handler returns silently. No selection, or more than one selected row, logs and
    // returns.
    void notifyItemAction(QueryActionSource action) {
        if (itemActionHandler == null) {
            return;
        }

        List<HistoryItem> selectedItems = getSelectedItems();
        if (null == selectedItems || selectedItems.isEmpty()) {
            Logger.debug("No item selected");
            return;
        }

        if (selectedItems.size() > 1) {
            Logger.debug("Multiple items selected");
            return;
        }

        HistoryItem selectedItem = selectedItems.get(0);
        itemActionHandler.accept(action, selectedItem);
    }

    @Override
    public void onRefresh() {
        // sync action buttons with current selection
        int length = getSelectedItems().size();
        // For example, 2 selected rows enable delete and clear but disable save, which needs
        // exactly one row.
        actionButtons.enableSave(length == 1);
        actionButtons.enableDelete(length > 0);
        actionButtons.enableClear(length > 0);
    }

    @Override
    public void onItemChosen(t3.eldanex.gui.bookmark.HistoryItem item) {
        // Shows the chosen row in the detail pane, which exists only after createControls.
        detailPanel.showItem(item);
    }

    @Override
    public void onItemUpdated(t3.eldanex.gui.bookmark.HistoryItem item, boolean persist) {
        // The persist flag is passed straight through to the detail panel.
        detailPanel.updateItem(item, persist);
    }

    @Override
    public void onSelectionCleared() {
        // With nothing selected, onRefresh disables save, delete and clear.
        onRefresh();
    }
}
