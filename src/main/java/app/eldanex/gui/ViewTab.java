/*
 * A read-only document tab for a database view, built on the collection tab. It disables the
 * document and field editing options in menus, gives the edit-handler callbacks empty bodies, and
 * adds View Document and Edit view toolbar items. Tabs come either from create, which runs the
 * constructor and then initialize, or from a saved ViewTabState. createTabState writes the keys
 * that the restore constructor reads back, including the view info as JSON under "view.info". Tabs
 * built through create listen to the connection tree so view renames and namespace changes update
 * the title, breadcrumb and query context.
 */
package app.eldanex.gui;

import java.util.List;
import java.util.Optional;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.documents.DocumentEditHandler;
import t3.utils.TextUtils2;
import t3.utils.NavigationType;
import t3.utils.TabNavigation;
import t3.utils.shortcuts.Action2;
import t3.utils.shortcuts.ShortcutHints;
import app.utils.connman.Connection3;
import app.utils.connman.ViewInfo;
import t3.utils.docking.DockableContent;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.docsview.DocumentMenuOptions;
import t3.utils.docsview.EditContext;
import t3.utils.document.Field2;
import t3.utils.document.FieldType;
import t3.utils.gui.LayoutHelper;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.opentree.DatabaseNode;
import t3.utils.opentree.NamedItem;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;

public final class ViewTab extends CollectionTab2 implements DocumentEditHandler, DockableContent {

    public static final String VIEW_ON_LABEL = "View on: ";
    public static final String VIEW_LABEL = "View: ";
    /**
     * Supplies the view name, used as the default collection name, and viewOn for the breadcrumb.
     * It is null on restore when the state carries no readable view info.
     */
    final ViewInfo viewInfo;
    private static final String TAB_TYPE = "ViewTab";

    /**
     * Callers must go through here because the constructor is private. initialize runs only after
     * construction completes.
     */
    public static ViewTab create(Composite parent, AppWindow appWindow, Connection3 connection, DTabItem tabItem, String dbName, ViewInfo viewInfo) {

        ViewTab tab = new ViewTab(parent, appWindow, connection, tabItem, dbName, viewInfo);
        tab.initialize();
        return tab;
    }

    /**
     * The connection-tree listener added here is removed by the dispose listener, so the pair
     * stays balanced for the life of the tab.
     */
    private ViewTab(Composite parent, AppWindow appWindow, Connection3 connection, DTabItem tabItem, String dbName, ViewInfo viewInfo) {
        super(parent, appWindow, connection, tabItem, dbName, viewInfo.name);
        this.viewInfo = viewInfo;
        AppWindow.getInstance().getConnectionTree().addListener(this);
        addDisposeListener(ev -> AppWindow.getInstance().getConnectionTree().removeListener(this));
        updateNavigation();
        loadDefaultQuery();
    }

    /**
     * Restore path: the connection starts as null and the parent, window and tab item come from
     * params. The view name is read in the super call because nothing may run before it. Query,
     * page size and sort are restored at once. Once the connection is restored, the info bar
     * reloads. The reload callback then reapplies state and query text after refreshQuery and
     * loadSampleDocuments, so those saved values are applied last.
     */
    ViewTab(ViewTabState state, ParamMap params) {
        super((Composite)params.get("parent"), (AppWindow)params.get("appWindow"), null,
                (DTabItem)params.get("tabItem"), (String)state.get("query.database"),
                viewNameOf(state));
        viewInfo = readViewInfo(state);
        updateNavigation();

        initialLoad = false;
        restoreState(state);
        restoreQueryText(state);
        restorePageSize(state);
        restoreSortState(state);
        restoreConnection(state, connection -> {
            infoBar.reload(connection);
            updateConnectionAndReload(() -> {
                restoreLastState(state);
                refreshQuery();
                loadSampleDocuments();
                restoreState(state);
                restoreBuilderState(state);
                restoreQueryText(state);
                refreshOptions();
            });
            getParent().redraw();
        });
    }

    /**
     * Prefers the JSON string under "view.info", which createTabState writes. If that is missing
     * or blank, it falls back to a ViewInfo object under "viewInfo"; any other value gives null. A
     * parse failure is logged and also yields null.
     */
    private static ViewInfo readViewInfo(ViewTabState state) {
        ViewInfo viewInfo = null;
        String viewInfoJson = (String)state.get("view.info");
        if (null == viewInfoJson || viewInfoJson.trim().isEmpty()) {
            Object value = state.get("viewInfo");
            viewInfo = value instanceof ViewInfo ? (ViewInfo)value : null;
        } else {
            try {
                viewInfo = ViewInfo.fromDocument(Document.parse(viewInfoJson));
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        return viewInfo;
    }

    /**
     * Gives an empty name when no view info can be read, so the super call still gets a non-null
     * string.
     */
    private static String viewNameOf(ViewTabState state) {
        ViewInfo viewInfo = readViewInfo(state);
        return viewInfo != null ? viewInfo.name : "";
    }

    /**
     * Sets the breadcrumb to database, view and the source the view is defined on. It is skipped
     * when the tab item is disposed or viewInfo is null.
     */
    @Override
    protected void updateNavigation() {
        DTabItem tabItem = getTabItem();
        if (!WidgetUtils.isDisposed(tabItem)) {
            if (null != viewInfo) {
                TabNavigation.setPath(tabItem, NavigationType.VIEW, Connection3.databaseLabel(getConnection(), databaseName), Connection3.collectionLabel(getConnection(), databaseName, viewInfo.name), Connection3.collectionLabel(getConnection(), databaseName, viewInfo.viewOn));
            }
        }
    }

    public ViewInfo getViewInfo() {
        return viewInfo;
    }

    /**
     * Disabling here and again before the context menu is filled keeps both the toolbar and menu
     * paths read-only.
     */
    @Override
    public DocumentMenuOptions createMenuOptions() {
        DocumentMenuOptions options = super.createMenuOptions();
        disableDocumentOptions(options);
        return options;
    }

    /**
     * Flags are cleared before super fills the menu, so the parent builds it from the disabled
     * options.
     */
    @Override
    protected void fillContextMenu(Menu contextMenu, DocumentMenuOptions options) {
        disableDocumentOptions(options);
        super.fillContextMenu(contextMenu, options);
    }

    private void disableDocumentOptions(DocumentMenuOptions options) {
        options.setAddDocumentEnabled(false);
        options.setCloneDocumentEnabled(false);
        options.setEditDocumentEnabled(false);
        options.setDeleteDocumentEnabled(false);
        options.setPasteDocumentsEnabled(false);
        options.setEditValueEnabled(false);
        options.setAddFieldEnabled(false);
        options.setRemoveFieldEnabled(false);
        options.setRenameFieldEnabled(false);
        options.setFieldTypeEnabled(false);
        options.setImportEnabled(false);
        options.setNullValueEnabled(false);
        options.setAddArrayElementEnabled(false);
        options.setRemoveArrayElementEnabled(false);
        options.setRefactoringEnabled(false);
    }

    /**
     * The passed options are ignored: the bar is always built as ObjectKind.VIEW with
     * Optional.empty(). Its top margin is then zeroed.
     */
    @Override
    protected void createInfoBar(Composite c, Optional options) {
        infoBar = DatabaseInfoBar.getOrCreate(c, getConnection(), getDatabaseName(), getDefaultCollectionName(), ObjectKind.VIEW, Optional.empty());
        GridLayout gl = (GridLayout)infoBar.getLayout();
        gl.marginTop = 0;
    }

    /**
     * Replaces the query-builder bar with a two-column panel holding a View Document button and
     * the run item.
     */
    @Override
    protected void buildQueryBuilderBar() {
        documentToolbarPanel.setLayout(LayoutHelper.gridLayout(2));
        WidgetUtils.setLayoutData(documentToolbarPanel, LayoutDataBuilder.create().hint(8, 16).align(SWT.FILL, SWT.CENTER).grab(false, false).build());
        ToolBar builderToolBar = WidgetFactory.TOOLBAR.create(documentToolbarPanel);
        builderToolBar.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(false, false).build());

        ToolItem viewItem = new ToolItem(builderToolBar, SWT.PUSH);
        viewItem.setImage(IconLoader.load(IconName.DocumentView));
        ShortcutHints.setToolTip(viewItem, "View Document", Action2.MAIN_MENU_DOCUMENT_VIEW_DOCUMENT);
        viewItem.addSelectionListener(new ViewButtonListener(this));

        runItem = createRunItem(builderToolBar);
    }

    /**
     * Index 0 puts Edit view before the run toolbar items the parent adds.
     */
    @Override
    protected void buildRunToolbar(Composite c) {
        super.buildRunToolbar(c);
        ToolItem viewItem = new ToolItem(getRunToolBar(), SWT.PUSH, 0);
        viewItem.setImage(IconLoader.load(IconName.ViewEdit));
        viewItem.setText("Edit view");
        viewItem.setToolTipText("Edit view");
        viewItem.addSelectionListener(new EditViewListener(this));
        WidgetUtils.setSpacing(getRunToolBar(), 4);
    }

    /**
     * After selecting results, the window's read-only state is applied to this tab's shell.
     */
    @Override
    public void activateResultsTab() {
        selectResultsTab();

        AppWindow appWindow = getAppWindow();
        appWindow.applyReadOnlyState(getShell());
    }

    /**
     * Looks up the appearance colour under the "$Views" group with the view name. It returns null
     * while a restored tab has no connection yet.
     */
    @Override
    public Color getColor() {
        if (getConnection() == null) {
            return null;
        }
        return getConnection().getAppearance().getColor(getDatabaseName(), "$Views", getDefaultCollectionName());
    }

    /**
     * These edit-handler overrides all have empty bodies, so edits, inserts, deletes, pastes and
     * mode switches invoked on a view tab do nothing.
     */
    @Override
    public void onFieldEdited(Field2 field, List fieldHierarchy, int location, String newText, FieldType dataType, Object value, EditContext contextType) {

    }

    @Override
    public void onFieldRenamed(Field2 field, String text) {

    }

    @Override
    public void onFieldValueChanged(Field2 field, FieldType dataType, Object value) {

    }

    @Override
    public void insertDocument() {

    }

    @Override
    public void editDocument() {

    }

    @Override
    public void deleteDocument() {

    }

    @Override
    public void duplicateDocument() {

    }

    @Override
    public void pasteDocuments() {

    }

    @Override
    public void addField() {

    }

    @Override
    public void removeField() {

    }

    @Override
    public void renameField() {

    }

    @Override
    public void editValue() {

    }

    @Override
    public void setNullValue() {

    }

    @Override
    public void duplicateField() {

    }

    @Override
    public void addArrayElement() {

    }

    @Override
    public void setEditMode(boolean value) {

    }

    @Override
    public void setInsertMode(boolean value) {

    }

    /**
     * Always true, so the parent always requests a document count for views.
     */
    @Override
    protected boolean isCountRequired() {
        return true;
    }

    /**
     * When the view shown by this tab was renamed, updates the tab name and the query context, then refreshes the view.
     *
     * @param connection The connection that contains the view.
     * @param database   The database that holds the view.
     * @param collection The view's node; its name is matched against this tab.
     * @param newName    The new name shown for the view.
     */
    public void onViewRenamed(Connection3 connection, DatabaseNode database, NamedItem collection, String newName) {
        DTabItem tabItem = getTabItem();
        if (WidgetUtils.isDisposed(tabItem)) {
            // We already closed the tab
            return;
        }

        if (null == connection || null == database || null == collection || null == getConnection()) {
            return;
        }

        // We should update the tab name and the query context then refresh this view.
        if (getConnection().getId().equals(connection.getId()) && getDatabaseName().equals(database.getName()) && getDefaultCollectionName().equals(collection.getName())) {
            // A match needs the same connection id, database name and current view name. Example:
            // a view "orders_v" renamed to "orders_v2" changes the title and breadcrumb, and the
            // query context is updated to the new name. The breadcrumb takes alias-decorated names
            // from the tree nodes.
            tabItem.setText(newName);
            TabNavigation.setPath(tabItem, NavigationType.VIEW, TextUtils2.decorate(database.getName(), database.getAlias()), TextUtils2.decorate(newName, collection.getAlias()),
                    Connection3.collectionLabel(getConnection(), database.getName(), getViewInfo().viewOn));
            updateQueryContext(database.getName(), newName);
            refreshWithStats();
        }
    }

    /**
     * Events for other connections, or for a tab without a connection id, are ignored. A null
     * targetName is treated as matching this view, as is a target equal to the default collection
     * name.
     */
    @Override
    public void onNamespaceChanged(Connection3 connection, String databaseName, String targetName) {
        if (null == connection || null == getConnectionId() || !getConnectionId().equals(connection.getId())) {
            return;
        }

        // If we're dealing with the same database...
        if (null != getDatabaseName() && getDatabaseName().equals(databaseName)) {
            if ((targetName == null || (null != getDefaultCollectionName() && getDefaultCollectionName().equals(targetName)))) {
                this.showDefaultCollectionName();
                updateQueryContext(this.databaseName, collectionName);
            }
        }
    }

    /**
     * Each call builds a fresh state holding connection, query, sort, builder, page and view
     * settings. The "query.database" and "view.info" keys are read back by the restore constructor
     * and readViewInfo.
     */
    public ViewTabState createTabState() {
        ViewTabState tabState = new ViewTabState();

        saveConnectionState(tabState);
        writeState(tabState);
        saveLastState(tabState);
        saveQueryText(tabState);
        saveSortState(tabState);
        saveBuilderState(tabState);
        savePageSize(tabState);
        saveViewSettings(tabState);
        tabState.put("query.database", getDatabaseName());
        tabState.put("view.info", viewInfo.toDocument().toJson());
        return tabState;
    }

    /**
     * Returns a newly built state on every call rather than a cached one.
     */
    @Override
    public PropertyBag getState() {
        return createTabState();
    }
}
