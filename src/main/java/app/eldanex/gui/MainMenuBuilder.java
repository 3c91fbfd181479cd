/*
 * Builds an SWT menu bar for the application window and keeps references to the items whose state
 * other code changes later. installMenuBar creates the bar and buildMenus fills it with one build
 * method per top-level menu. Those methods create items through small factories, many of which
 * return null instead of an item when AppInfo lacks the matching feature, and bind shortcuts into
 * one shared ShortcutRegistry. Most build methods then hand their items to a menu listener, and
 * removeEmptyMenus trims trailing separators and empty menus at the end. Afterwards callers switch
 * items through the setter family, applyPermissions maps a ComponentOptions flag set onto those
 * setters, and rebuildIfNeeded rebuilds everything when the license edition moves to or from the
 * free edition.
 */
package app.eldanex.gui;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.query.QueryEditor;
import t3.eldanex.gui.intellishell.tab.IntelliShellScriptTab;
import t3.schedule.model.ItemType;
import t3.utils.AppInfo;
import t3.utils.Edition;
import t3.utils.Feature;
import t3.utils.HelpLinks;
import t3.utils.Platform;
import t3.utils.TaskEditor;
import t3.utils.docking.WidgetUtils;
import t3.utils.ao.tabs.TabContent;
import t3.utils.ao.tabs.TabManager;
import t3.utils.docsview.CopyKind;
import t3.utils.docsview.DocsProvider;
import t3.utils.docsview.ViewMode;
import t3.utils.gui.AcceleratorMenuItem;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.gui.osx.CocoaUIEnhancer;
import t3.utils.policy.AdminPolicy;
import t3.utils.settings.AppSettings;
import t3.utils.settings.SettingKey;
import t3.utils.shortcuts.Action2;
import t3.utils.shortcuts.ShortcutHints;
import t3.utils.shortcuts.ShortcutRegistry;
import t3.utils.tutorial.TutorialType;

/**
 * Item fields are reassigned on every build, so after a rebuild they point at the new widgets. Any
 * field filled by a feature-gated factory is null when the license lacks that feature.
 */
public class MainMenuBuilder {
    /**
     * Consulted for shutdown state in rebuildIfNeeded, for the shell, exit confirmation and
     * shutdown in the macOS quit handlers, and for the DocsProvider behind the view-mode items.
     */
    final AppWindow appWindow;
    /**
     * One registry for the builder's whole lifetime: every build, rebuilds included, binds its
     * shortcuts into this same instance, and getShortcutTable hands it out.
     */
    private final ShortcutRegistry shortcutTable = new ShortcutRegistry();
    /**
     * Not final, because setDocumentHost can replace it. The selection lambdas read this field
     * when an item is clicked, so they act on the host that is current at that moment, not the one
     * present at build time.
     */
    TabManager documentHost;

    /**
     * Null until installMenuBar runs; rebuildIfNeeded, removeEmptyMenus and addTopMenu all
     * dereference it, so none of them may run before the bar is installed.
     */
    private Menu menuBar;
    /**
     * Passed to addConnectItem, where it becomes the Connect item's initial enabled state, and to
     * addQuitItem, where together with macOS it selects native quit handlers over an Exit item.
     */
    private final boolean embedded;
    /**
     * Set only after the first buildMenus has finished. The first build therefore sees false and
     * attaches the macOS quit handlers, while every later build, from rebuildIfNeeded or a second
     * installMenuBar, sees true and skips them, so only one set of handlers exists.
     */
    private boolean menuBarInstalled;
    /**
     * Edition recorded at the start of the latest build; rebuildIfNeeded compares the license's
     * current edition against it.
     */
    private Edition licenseTier;
    private AcceleratorMenuItem intelliShellItem;
    private AcceleratorMenuItem openSqlItem;
    private AcceleratorMenuItem openTasksItem;
    private AcceleratorMenuItem loadCascade;
    private AcceleratorMenuItem saveCascade;
    /**
     * The load and save entries are assigned as side effects of addLoadCascade and addSaveCascade,
     * not by buildFileMenu itself. The query and task entries are null when
     * SAVED_QUERIES_AND_HISTORY or TASKS is not licensed.
     */
    private AcceleratorMenuItem loadQueryItem;
    private AcceleratorMenuItem saveQueryItem;
    private AcceleratorMenuItem saveQueryAsItem;
    private AcceleratorMenuItem loadFileItem;
    private AcceleratorMenuItem saveFileItem;
    private AcceleratorMenuItem saveFileAsItem;
    private AcceleratorMenuItem loadTaskItem;
    private AcceleratorMenuItem saveTaskItem;
    private AcceleratorMenuItem saveTaskAsItem;
    /**
     * Collection and View menu items that other code switches through the setters below and
     * through applyPermissions.
     */
    AcceleratorMenuItem openCollectionTabItem;
    AcceleratorMenuItem openAggregationItem;
    AcceleratorMenuItem openMapReduceItem;
    AcceleratorMenuItem databaseItem;
    AcceleratorMenuItem visualQueryBuilderItem;
    AcceleratorMenuItem refreshViewItem;
    AcceleratorMenuItem treeViewItem;
    AcceleratorMenuItem tableViewItem;
    AcceleratorMenuItem jsonViewItem;
    AcceleratorMenuItem nextTabItem;
    AcceleratorMenuItem previousTabItem;
    AcceleratorMenuItem closeTabItem;
    AcceleratorMenuItem closeTabNoPromptItem;
    AcceleratorMenuItem splitHorizontalItem;
    AcceleratorMenuItem splitVerticalItem;
    AcceleratorMenuItem historyManagerItem;
    /**
     * Null whenever SERVER_STATUS_CHARTS is not licensed. buildFileMenu assigns null explicitly,
     * so after a rebuild the field cannot still hold the disposed item from the previous build.
     */
    AcceleratorMenuItem serverStatusChartsItem;
    AcceleratorMenuItem serverStatusItem;
    AcceleratorMenuItem serverBuildInfoItem;

    /**
     * updateQuickstartItem checks this item with WidgetUtils.isDisposed before touching it.
     */
    private AcceleratorMenuItem quickstartItem;
    /**
     * Boxed so it can also hold an unset state; rebuildIfNeeded puts it back to null on every
     * rebuild.
     */
    Boolean lastState = null;

    /**
     * Same as the three-argument constructor with embedded false. The Connect item therefore
     * starts disabled, and the Exit item is added on every platform.
     */
    public MainMenuBuilder(AppWindow appWindow, TabManager documentHost) {
        this(appWindow, documentHost, false);
    }

    /**
     * Only stores its arguments; no widget exists until installMenuBar or create is called.
     */
    public MainMenuBuilder(AppWindow appWindow, TabManager documentHost, boolean embedded) {
        this.documentHost = documentHost;
        this.appWindow = appWindow;
        this.embedded = embedded;
    }

    /**
     * Builds the items before attaching the bar to the shell, then marks the bar as installed. The
     * flag must be set after buildMenus so that this first build still wires the macOS quit
     * handlers in addQuitItem.
     */
    public void installMenuBar(Shell shell) {
        menuBar = new Menu(shell, SWT.BAR);
        buildMenus();
        shell.setMenuBar(menuBar);
        menuBarInstalled = true;
    }

    /**
     * Installs the bar on the shell of the current document host, so documentHost must be non-null
     * here.
     */
    public void create() {
        installMenuBar(documentHost.getShell());
    }

    /**
     * Does nothing once the bar is disposed or the window is shutting down. Example for the
     * edition test below: built as FREE and now licensed for another edition, neither clause holds
     * and the menus are rebuilt. Built under one non-free edition and now under a different
     * non-free one, the first clause holds and nothing happens.
     */
    public void rebuildIfNeeded() {
        if (menuBar.isDisposed() || appWindow.isShuttingDown()) {
            return;
        }
        // Rebuild only when the edition changed to or from the free edition.
        if (licenseTier != Edition.FREE && AppInfo.getLicense().getEdition() != Edition.FREE
                || licenseTier == AppInfo.getLicense().getEdition()) {
            return;
        }
        // Disposes every top-level entry but keeps the bar itself, so buildMenus appends the fresh
        // menus to the same Menu that the shell already shows.
        for (final MenuItem item : menuBar.getItems()) {
            item.dispose();
        }
        // Cleared before the new widgets exist, so no value tied to the previous set of items
        // survives the rebuild.
        lastState = null;
        buildMenus();
    }

    /**
     * Records the edition first, so that rebuildIfNeeded later compares against the edition these
     * items were built for. The calls run in bar order, because addTopMenu always appends.
     * removeEmptyMenus must come last, once every menu has its final contents.
     */
    private void buildMenus() {
        licenseTier = AppInfo.getLicense().getEdition();
        buildFileMenu();
        buildEditMenu();
        buildDatabaseMenu();
        buildCollectionMenu();
        buildIndexMenu();
        buildDocumentMenu();
        buildGridFsMenu();
        buildViewMenu();
        buildHelpMenu();
        removeEmptyMenus();
    }

    /**
     * addDatabaseItem and sqlImportItem stay local and go only to FileMenuListener; the other
     * items go into fields for the setters. sqlImportItem, databaseItem, intelliShellItem,
     * openSqlItem and openTasksItem are null when their features are absent.
     */
    void buildFileMenu() {
        final Menu menu = addTopMenu("&File");
        addConnectItem(embedded, menu);
        MenuUtils.appendSeparator(menu);
        AcceleratorMenuItem addDatabaseItem = addAddDatabaseItem(menu);
        MenuUtils.appendSeparator(menu);
        intelliShellItem = addIntelliShellItem(menu);
        openSqlItem = addOpenSqlItem(menu);
        openTasksItem = addOpenTasksItem(menu);
        databaseItem = addSearchItem(menu);
        AcceleratorMenuItem sqlImportItem = addSqlImportItem(menu);
        MenuUtils.appendSeparator(menu);
        loadCascade = addLoadCascade(menu);
        saveCascade = addSaveCascade(menu);
        MenuUtils.appendSeparator(menu);
        if (AppInfo.hasFeature(Feature.SERVER_STATUS_CHARTS)) {
            serverStatusChartsItem = new AcceleratorMenuItem(menu, SWT.PUSH);
            serverStatusChartsItem.setText("Server Status &Charts");
        } else {
            serverStatusChartsItem = null;
        }
        serverStatusItem = new AcceleratorMenuItem(menu, SWT.PUSH);
        serverStatusItem.setText("Server Stat&us");
        serverBuildInfoItem = new AcceleratorMenuItem(menu, SWT.PUSH);
        serverBuildInfoItem.setText("Server &Build Info");
        // The name is the title for the macOS application-menu handlers. On every other path
        // addQuitItem ignores it and appends a separator and an Exit item instead.
        addQuitItem(embedded, menu, AppInfo.getName()+" for MongoDB");
        // Registered last, once every item of the menu exists, so the listener receives the
        // finished set.
        menu.addMenuListener(new FileMenuListener(this, addDatabaseItem, menu, sqlImportItem));
    }

    /**
     * Swaps an item for a new one with a different SWT style at the same position, carrying over
     * only the label, so the old item's image, listeners and shortcut go with it. The index is
     * read before dispose, because disposing removes the item from menu.getItems(). Example:
     * replacing the third item gives index 2, and the new item is inserted at index 2. An item
     * that is not in the menu yields index -1, which SWT rejects with an IllegalArgumentException.
     */
    private AcceleratorMenuItem replaceMenuItem(Menu menu, AcceleratorMenuItem oldItem, int style) {
        final List<MenuItem> items = Arrays.asList(menu.getItems());
        final int index = items.indexOf(oldItem);
        final String label = oldItem.getText();
        oldItem.dispose();
        final AcceleratorMenuItem newItem = new AcceleratorMenuItem(menu, style, index);
        newItem.setText(label);
        return newItem;
    }

    /**
     * The copy and paste items have no feature checks, so none of them is null. On macOS no
     * separator and no Preferences entry are added, and ContextMenuListener receives a null
     * preferencesItem.
     */
    void buildEditMenu() {
        Menu menu = addTopMenu("&Edit");
        MenuItem copyValueAsTextItem = addCopyValueTextItem(menu);
        MenuItem copyValueItem = addCopyItem(menu, "Copy Val&ue", CopyKind.VALUE);
        MenuItem copyFieldItem = addCopyItem(menu, "Copy &Field", CopyKind.FIELD);
        MenuItem copyFieldPathItem = addCopyItem(menu, "Copy Field &Path", CopyKind.FIELD_PATH);
        MenuItem copyDocumentItem = addCopyDocumentItem(menu);
        MenuItem pasteDocumentItem = addPasteDocumentItem(menu);
        AcceleratorMenuItem preferencesItem;
        if (!Platform.isMac()) {
            MenuUtils.appendSeparator(menu);
            preferencesItem = addPreferencesItem(menu);
        } else {
            preferencesItem = null;
        }
        menu.addMenuListener(new ContextMenuListener(this, menu, preferencesItem, copyValueAsTextItem, copyValueItem, copyFieldItem, copyFieldPathItem, copyDocumentItem, pasteDocumentItem));
    }

    /**
     * Several items here come from gated factories: copy tree, copy all, both paste entries, add
     * view, users, roles and current operations. Each may be null when passed to
     * DatabaseMenuShownListener. addAddDatabaseItem is also called from buildFileMenu, so the
     * entry appears in both menus as two separate widgets.
     */
    void buildDatabaseMenu() {
        Menu menu = addTopMenu("&Database");
        AcceleratorMenuItem addDatabaseItem = addAddDatabaseItem(menu);
        MenuUtils.appendSeparator(menu);
        AcceleratorMenuItem copyTreeItem = addCopyTreeItem(menu);
        AcceleratorMenuItem copyAllCollectionsItem = addCopyAllCollectionsItem(menu);
        AcceleratorMenuItem pasteCollectionItem = addPasteCollectionItem(menu);
        AcceleratorMenuItem pasteCollectionItem2 = addPasteCollectionItem(menu);
        AcceleratorMenuItem exportCollectionsItem = createAcceleratorItem(menu, "&Export Collections...");
        AcceleratorMenuItem importCollectionsItem = addImportItem(menu, "&Import Collections...");
        MenuUtils.appendSeparator(menu);
        AcceleratorMenuItem dropDatabaseItem = addDropDatabaseItem(menu);
        MenuUtils.appendSeparator(menu);
        AcceleratorMenuItem addCollectionItem = addCollectionItem(menu);
        AcceleratorMenuItem addViewItem = addViewItem(menu);
        AcceleratorMenuItem addGridFsBucketItem = addGridFsBucketItem(menu);
        MenuUtils.appendSeparator(menu);
        AcceleratorMenuItem usersItem = addUsersItem(menu);
        AcceleratorMenuItem rolesItem = addRolesItem(menu);
        MenuItem storedFunctionsItem = addStoredFunctionsItem(menu);
        MenuUtils.appendSeparator(menu);
        AcceleratorMenuItem databaseStatisticsItem = addDatabaseStatisticsItem(menu);
        AcceleratorMenuItem collectionStatisticsItem = addCollectionStatisticsItem(menu);
        MenuUtils.appendSeparator(menu);
        MenuItem currentOperationsItem = addCurrentOperationsItem(menu);
        // Leaves a trailing separator, which removeEmptyMenus deletes once all menus are built.
        MenuUtils.appendSeparator(menu);
        menu.addMenuListener(new DatabaseMenuShownListener(this, addDatabaseItem, copyAllCollectionsItem,
                pasteCollectionItem2, exportCollectionsItem, importCollectionsItem, copyTreeItem, pasteCollectionItem,
                dropDatabaseItem, addCollectionItem, addViewItem, addGridFsBucketItem, usersItem, rolesItem,
                storedFunctionsItem, databaseStatisticsItem, collectionStatisticsItem, currentOperationsItem));
    }

    /**
     * Export, Import, Add Index, statistics, rename, duplicate, clear, drop and both dialog items
     * are always created. Mask and Reschema go through addFeatureItem, which leaves them out only
     * when their ItemType names a feature that is not licensed.
     */
    void buildCollectionMenu() {
        Menu menu = addTopMenu("Co&llection");
        openCollectionTabItem = addOpenCollectionTabItem(menu);
        openAggregationItem = addOpenAggregationItem(menu);
        openMapReduceItem = addMapReduceItem(menu);
        MenuUtils.appendSeparator(menu);
        AcceleratorMenuItem insertDocumentItem = addInsertDocumentItem(menu);
        MenuItem updateDialogItem = addUpdateDialogItem(menu);
        MenuItem deleteDialogItem = addDeleteDialogItem(menu);
        MenuUtils.appendSeparator(menu);
        visualQueryBuilderItem = addVisualQueryBuilderItem(menu);
        MenuUtils.appendSeparator(menu);
        AcceleratorMenuItem exportItem = createAcceleratorItem(menu, "&Export...");
        AcceleratorMenuItem importItem = addImportItem(menu, "&Import...");
        AcceleratorMenuItem copyCollectionItem = addCopyCollectionItem(menu);
        MenuUtils.appendSeparator(menu);
        AcceleratorMenuItem addIndexItem = addAddIndexItem(menu, "Add &Index...");
        AcceleratorMenuItem validatorItem = addValidatorItem(menu);
        AcceleratorMenuItem addViewHereItem = addAddViewHereItem(menu);
        MenuUtils.appendSeparator(menu);
        AcceleratorMenuItem collectionStatsItem = addShowCollectionStatsItem(menu);
        AcceleratorMenuItem maskCollectionItem = addFeatureItem(menu, "&Mask Collection/View", IconName.DataMasking, ItemType.DATA_MASKING);
        AcceleratorMenuItem analyzeSchemaItem = addAnalyzeSchemaItem(menu);
        AcceleratorMenuItem reschemaItem = addFeatureItem(menu, "Reschema...", IconName.Reschema, ItemType.RESCHEMA);
        AcceleratorMenuItem compareItem = addCompareItem(menu);
        MenuUtils.appendSeparator(menu);
        AcceleratorMenuItem renameCollectionItem = addRenameCollectionItem(menu);
        AcceleratorMenuItem duplicateCollectionItem = addDuplicateCollectionItem(menu);
        AcceleratorMenuItem clearCollectionItem = addClearCollectionItem(menu);
        AcceleratorMenuItem dropCollectionItem = addDropCollectionItem(menu);
        menu.addMenuListener(new CollectionMenuListener(this, insertDocumentItem, updateDialogItem, deleteDialogItem, exportItem, importItem, copyCollectionItem, addIndexItem, validatorItem, addViewHereItem, collectionStatsItem, maskCollectionItem, analyzeSchemaItem, reschemaItem, compareItem, renameCollectionItem,     duplicateCollectionItem, clearCollectionItem, dropCollectionItem, menu));
    }

    /**
     * Every index action except Copy Index is always present. IndexMenuListener receives all six,
     * with copyIndexItem null when COPY_CONNECTION_TREE_ITEMS is missing.
     */
    void buildIndexMenu() {
        Menu menu = addTopMenu("&Index");
        AcceleratorMenuItem editIndexItem = addEditIndexItem(menu, "&Edit Index...");
        AcceleratorMenuItem viewIndexDetailsItem = addViewIndexDetailsItem(menu);
        AcceleratorMenuItem copyIndexItem = addCopyIndexItem(menu);
        AcceleratorMenuItem dropIndexItem = addDropIndexItem(menu);
        AcceleratorMenuItem hideIndexItem = addHideIndexItem(menu);
        AcceleratorMenuItem unhideIndexItem = addUnhideIndexItem(menu);
        menu.addMenuListener(new IndexMenuListener(this, editIndexItem, viewIndexDetailsItem, copyIndexItem, dropIndexItem, hideIndexItem, unhideIndexItem));
    }

    /**
     * The edit-value, remove, rename and add field items each depend on their own feature and may
     * be null. The two JSON items and Delete Document are always created.
     */
    void buildDocumentMenu() {
        Menu menu = addTopMenu("Docu&ment");
        MenuItem editValueItem = addEditValueItem(menu);
        MenuItem removeFieldItem = addRemoveFieldItem(menu);
        MenuItem renameFieldItem = addRenameFieldItem(menu);
        MenuItem addFieldItem = addAddFieldItem(menu);
        MenuUtils.appendSeparator(menu);
        MenuItem viewJsonItem = addViewJsonItem(menu);
        MenuItem editJsonItem = addEditJsonItem(menu);
        MenuUtils.appendSeparator(menu);
        MenuItem deleteDocumentItem = addDeleteDocumentItem(menu);
        menu.addMenuListener(new DocumentMenuListener(this, menu, deleteDocumentItem, removeFieldItem, editJsonItem, viewJsonItem, addFieldItem, renameFieldItem, editValueItem));
    }

    /**
     * All six file-level entries and Open GridFS View check GRIDFS_TAB. Without it, the menu holds
     * only its separators and the bucket items.
     */
    void buildGridFsMenu() {
        Menu menu = addTopMenu("&GridFS");
        AcceleratorMenuItem openGridFsViewItem = addOpenGridFsViewItem(menu);
        MenuUtils.appendSeparator(menu);
        MenuItem viewFileItem = addViewFileItem(menu);
        MenuItem renameFileItem = addRenameFileItem(menu);
        MenuItem editMetaDataItem = addEditMetaDataItem(menu);
        MenuItem saveToDiskItem = addSaveToDiskItem(menu);
        MenuItem removeFileItem = addGridFsRemoveFileItem(menu);
        MenuUtils.appendSeparator(menu);
        MenuItem addFileItem = addGridFsAddFileItem(menu);
        MenuUtils.appendSeparator(menu);
        AcceleratorMenuItem copyBucketItem = addCopyBucketItem(menu);
        AcceleratorMenuItem dropBucketItem = addDropBucketItem(menu);
        menu.addMenuListener(new GridFsMenuListener(this, openGridFsViewItem, viewFileItem, renameFileItem, editMetaDataItem, saveToDiskItem, removeFileItem, addFileItem, copyBucketItem, dropBucketItem, menu));
    }

    /**
     * The tree, table and JSON radio items are always created, so bindViewModeItems always
     * receives three non-null items. historyManagerItem, in contrast, is null without
     * SAVED_QUERIES_AND_HISTORY.
     */
    void buildViewMenu() {
        Menu menu = addTopMenu("&View");
        refreshViewItem = addRefreshViewItem(menu);
        AcceleratorMenuItem refreshDocumentItem = addRefreshDocumentItem(menu);
        MenuUtils.appendSeparator(menu);
        AcceleratorMenuItem stepIntoColumnItem = addStepIntoColumnItem(menu);
        AcceleratorMenuItem stepIntoCellItem = addStepIntoCellItem(menu);
        AcceleratorMenuItem stepOutItem = addStepOutItem(menu);
        MenuUtils.appendSeparator(menu);
        treeViewItem = addTreeViewItem(menu);
        tableViewItem = addTableViewItem(menu);
        jsonViewItem = addJsonViewItem(menu);
        bindViewModeItems(treeViewItem, tableViewItem, jsonViewItem);
        MenuUtils.appendSeparator(menu);
        nextTabItem = addNextTabItem(menu);
        previousTabItem = addPreviousTabItem(menu);
        closeTabItem = addCloseTabItem(menu);
        closeTabNoPromptItem = addCloseTabNoPromptItem(menu);
        MenuUtils.appendSeparator(menu);
        splitVerticalItem = addSplitVerticalItem(menu);
        splitHorizontalItem = addSplitHorizontalItem(menu);
        MenuUtils.appendSeparator(menu);
        historyManagerItem = addHistoryManagerItem(menu);
        MenuUtils.appendSeparator(menu);
        // Only the toolbar item and the document-level step and refresh items go to
        // ViewMenuListener. The refresh-view, view-mode, tab, split and history items are driven
        // through the field setters instead.
        AcceleratorMenuItem toggleToolbarItem = addToggleToolbarItem(menu);
        menu.addMenuListener(new ViewMenuListener(this, menu, toggleToolbarItem, refreshDocumentItem, stepIntoColumnItem, stepIntoCellItem, stepOutItem));
    }

    /**
     * No menu listener is attached here, and apart from quickstartItem none of the Help items is
     * kept in a field.
     */
    void buildHelpMenu() {
        Menu menu = addTopMenu("&Help");
        addLicenseItem(menu);
        if (AppInfo.getLicense().isActive()) {
        }
        if (!Platform.isMac()) {
            MenuUtils.appendSeparator(menu);
            addAboutItem(menu);
        }
        MenuUtils.appendSeparator(menu);
        addFeatureGalleryItem(menu);
        quickstartItem = addQuickstartItem(menu);
        // Runs right after the item is created, so the item reflects the quickstart preference the
        // first time the menu opens.
        updateQuickstartItem();
        addWhatsNewItem(menu);
        addCheckUpdatesItem(menu);
        // The three support links appear only when the GlobalToolbar setting equals "B"; any other
        // value leaves them out along with their separator.
        if (AppSettings.getInstance().get(SettingKey.GlobalToolbar).equals("B")) {
            MenuUtils.appendSeparator(menu);
            addHelpLinkItem(menu, "Contact Support", HelpLinks.CONTACT_SUPPORT);
            addHelpLinkItem(menu, "Submit a Feature Request", HelpLinks.FEATURE_REQUEST);
            addHelpLinkItem(menu, "Submit Feedback", HelpLinks.FEEDBACK);
        }
        MenuUtils.appendSeparator(menu);
        // The tutorials submenu is built in place and is not kept in a field.
        addInAppTutorialsMenu(menu);
        addHelpLinkItem(menu, "Knowledge Base", HelpLinks.KNOWLEDGE_BASE);
        MenuUtils.appendSeparator(menu);
        addHelpLinkItem(menu, "How to Set Up Your DataDesk Licenses", HelpLinks.LICENSE_SETUP);
        addHelpLinkItem(menu, "Getting Started with " + AppInfo.getName(), HelpLinks.GETTING_STARTED);
        addHelpLinkItem(menu, "How to Query MongoDB with SQL", HelpLinks.SQL_QUERY_GUIDE);
        addHelpLinkItem(menu, "Migration From SQL", HelpLinks.MIGRATION_FROM_SQL);
    }

    /**
     * For each cascade entry on the bar, deletes one trailing separator and then disposes the
     * entry if its menu has no items left. Example: a menu holding only a separator loses it and
     * then disappears from the bar, while a menu ending in two separators keeps one, since only
     * the last item is checked. Entries on the bar that are not cascades are skipped.
     */
    public void removeEmptyMenus() {
        for (final MenuItem item : menuBar.getItems()) {
            if ((item.getStyle() & SWT.CASCADE) != 0) {
                final Menu menu = item.getMenu();
                // Guards getItem against an empty menu, where getItemCount() - 1 would be -1.
                if (menu.getItemCount() != 0) {
                    final MenuItem lastItem = menu.getItem(menu.getItemCount() - 1);
                    if ((lastItem.getStyle() & SWT.SEPARATOR) != 0) {
                        lastItem.dispose();
                    }
                }
                if (menu.getItemCount() == 0) {
                    item.dispose();
                }
            }
        }
    }

    /**
     * The tooltip follows the enabled state read back from the item. It explains a disabled entry
     * and is removed again once the preference turns quickstart back on.
     */
    public void updateQuickstartItem() {
        if (WidgetUtils.isDisposed(quickstartItem)) {
            return;
        }
        quickstartItem.setEnabled(AppSettings.getInstance().isQuickstartEnabled());
        if (!quickstartItem.getEnabled()) {
            quickstartItem.setToolTipText("Disabled in Preferences");
        } else {
            quickstartItem.setToolTipText(null);
        }
    }

    /**
     * Maps a ComponentOptions flag set onto the items, and several items combine flags. Example:
     * option10 true and option11 false enables Save query and Save query as with their query
     * labels; with option11 also true, the same items get script labels. Load query is enabled by
     * option10, option11 or option12, and gets a script label when option11 or option12 is set.
     */
    public void applyPermissions(ComponentOptions options) {
        setCollectionTabEnabled(options.option01);
        setAggregationEditorEnabled(options.option02);
        setIntelliShellEnabled(options.option03);
        setMapReduceEnabled(options.option04);
        setLoadQueryEnabled(options.option05);
        setHistoryManagerEnabled(options.option06 || options.option03 || options.option07 || options.option02);
        setRefreshViewEnabled(options.option08);
        // Any one of options 09, 10, 11 or 13 keeps both cascades enabled, so option13 alone still
        // leaves a path to the task entries that setTaskItemsEnabled turns on.
        setCascadeMenusEnabled(options.option09 || options.option10 || options.option11 || options.option13);
        setSaveFileEnabled(options.option09);
        setSaveQueryState(options.option10 || options.option11, options.option11);
        // Load file accepts option12 as well as option09, while Save file needs option09. With
        // option12 alone, a file can be loaded but not saved from the menu.
        setLoadFileEnabled(options.option09 || options.option12);
        setLoadQueryState(options.option10 || options.option11 || options.option12, options.option11 || options.option12);
        setTaskItemsEnabled(options.option13);
        setViewModeItemsEnabled(options.option14);
    }

    /**
     * These single-item setters pass their field to WidgetUtils as it is. The field may be null
     * when the feature that creates the item is not licensed.
     */
    public void setCollectionTabEnabled(boolean enabled) {
        WidgetUtils.setEnabled(openCollectionTabItem, enabled);
    }

    public void setAggregationEditorEnabled(boolean enabled) {
        WidgetUtils.setEnabled(openAggregationItem, enabled);
    }

    public void setIntelliShellEnabled(boolean enabled) {
        WidgetUtils.setEnabled(intelliShellItem, enabled);
    }

    public void setOpenSqlEnabled(boolean enabled) {
        WidgetUtils.setEnabled(openSqlItem, enabled);
    }


    public void setOpenTasksEnabled(boolean enabled) {
        WidgetUtils.setEnabled(openTasksItem, enabled);
    }

    public void setMapReduceEnabled(boolean enabled) {
        WidgetUtils.setEnabled(openMapReduceItem, enabled);
    }

    /**
     * Drives visualQueryBuilderItem, the Show Visual Query Builder entry, which starts disabled.
     */
    public void setLoadQueryEnabled(boolean enabled) {
        WidgetUtils.setEnabled(visualQueryBuilderItem, enabled);
    }

    /**
     * The item starts disabled in addHistoryManagerItem, so it stays off until this is called with
     * true.
     */
    public void setHistoryManagerEnabled(boolean enabled) {
        WidgetUtils.setEnabled(historyManagerItem, enabled);
    }

    /**
     * Toggles only the Load and Save cascade entries. Their sub-items keep their own state, which
     * the other setters manage.
     */
    public void setCascadeMenusEnabled(boolean enabled) {
        WidgetUtils.setEnabled(loadCascade, enabled);
        WidgetUtils.setEnabled(saveCascade, enabled);
    }

    public void setSaveFileEnabled(boolean enabled) {
        WidgetUtils.setEnabled(saveFileItem, enabled);
        WidgetUtils.setEnabled(saveFileAsItem, enabled);
    }

    public void setLoadFileEnabled(boolean enabled) {
        WidgetUtils.setEnabled(loadFileItem, enabled);
    }

    /**
     * isScript only picks the labels, keeping the mnemonics on S and a, and the labels are applied
     * even when the items are disabled.
     */
    public void setSaveQueryState(boolean enabled, boolean isScript) {
        WidgetUtils.setEnabled(saveQueryItem, enabled);
        WidgetUtils.setEnabled(saveQueryAsItem, enabled);
        WidgetUtils.setText(saveQueryItem, isScript? "&Save script" : "&Save query");
        WidgetUtils.setText(saveQueryAsItem, isScript? "Save script &as" : "Save query &as");
    }

    /**
     * Example: enabled true and isScript false give an enabled "&Load query".
     */
    public void setLoadQueryState(boolean enabled, boolean isScript) {
        WidgetUtils.setEnabled(loadQueryItem, enabled);
        WidgetUtils.setText(loadQueryItem, isScript? "&Load script" : "&Load query");
    }

    public void setTaskItemsEnabled(boolean enabled) {
        WidgetUtils.setEnabled(loadTaskItem, enabled);
        WidgetUtils.setEnabled(saveTaskItem, enabled);
        WidgetUtils.setEnabled(saveTaskAsItem, enabled);
    }

    public void setViewModeItemsEnabled(boolean enabled) {
        WidgetUtils.setEnabled(treeViewItem, enabled);
        WidgetUtils.setEnabled(tableViewItem, enabled);
        WidgetUtils.setEnabled(jsonViewItem, enabled);
    }

    public void setRefreshViewEnabled(boolean enabled) {
        WidgetUtils.setEnabled(refreshViewItem, enabled);
    }

    /** The items that save the current tab's content, labelled for a script or a query. */
    public void setEditActionsEnabled(boolean enabled, boolean isScript) {
        setSaveFileEnabled(enabled);
        setSaveQueryState(enabled, isScript);
    }

    /** The Load and Save menus and the load items, while a script editor is in front. */
    public void setEditorActive(boolean active) {
        setCascadeMenusEnabled(active);
        setLoadFileEnabled(active);
        // Always passes true for isScript, so while an editor is active the load entry reads Load
        // script.
        setLoadQueryState(active, true);
    }

    /** The items that run the current tab's query again or show its results another way. */
    public void setRunActionsEnabled(boolean enabled) {
        setRefreshViewEnabled(enabled);
        setViewModeItemsEnabled(enabled);
    }

    /**
     * Close, close without prompt, next and previous follow enabled, while the two split items
     * follow splitEnabled on their own. A single tab can therefore allow closing but not
     * splitting.
     */
    public void setTabItemsState(boolean enabled, boolean splitEnabled) {
        WidgetUtils.setEnabled(closeTabItem, enabled);
        WidgetUtils.setEnabled(closeTabNoPromptItem, enabled);
        WidgetUtils.setEnabled(previousTabItem, enabled);
        WidgetUtils.setEnabled(nextTabItem, enabled);
        WidgetUtils.setEnabled(splitHorizontalItem, splitEnabled);
        WidgetUtils.setEnabled(splitVerticalItem, splitEnabled);

    }

    /**
     * The same four tab items as in setTabItemsState follow the argument, but the split items are
     * disabled whatever is passed.
     */
    public void disableTabItems(boolean enabled) {
        WidgetUtils.setEnabled(closeTabItem, enabled);
        WidgetUtils.setEnabled(closeTabNoPromptItem, enabled);
        WidgetUtils.setEnabled(previousTabItem, enabled);
        WidgetUtils.setEnabled(nextTabItem, enabled);
        WidgetUtils.setEnabled(splitHorizontalItem, false);
        WidgetUtils.setEnabled(splitVerticalItem, false);
    }

    /**
     * Later clicks on the lambda-based items use the new host, because those handlers read this
     * field at click time. These are the load and save query and task items, the view modes and
     * the tutorials.
     */
    public void setDocumentHost(TabManager tabManager) {
        this.documentHost = tabManager;
    }

    /**
     * Appends a cascade to the bar, so menus appear in the order they are added; menuBar must
     * already exist.
     */
    protected Menu addTopMenu(String label) {
        return createSubMenu(menuBar, label);
    }

    /**
     * False when no host is set or when the host is not multi-window.
     */
    public boolean isReady() {
        return(this.documentHost != null) && (this.documentHost.isMultiWindow());
    }

    public ShortcutRegistry getShortcutTable() {
        return shortcutTable;
    }

    /**
     * The embedded argument becomes the item's initial enabled state. The shortcut is bound to the
     * shared registry before the listener is added.
     */
    protected AcceleratorMenuItem addConnectItem(boolean embedded, Menu menu) {
        AcceleratorMenuItem menuItem = createItem(menu, "Co&nnect...");
        ShortcutHints.bindShortcut(menuItem, Action2.MAIN_MENU_FILE_CONNECT, shortcutTable);
        menuItem.addSelectionListener(new ConnectListener(this));
        menuItem.setEnabled(embedded);
        return menuItem;
    }

    /**
     * Creates the Load cascade and, as a side effect, refills loadQueryItem, loadFileItem and
     * loadTaskItem. The query and task entries are null, and missing from the submenu, without
     * SAVED_QUERIES_AND_HISTORY or TASKS, so Load file is the only entry that is always present.
     * new Menu(menu) gives a drop-down on the same shell.
     */
    protected AcceleratorMenuItem addLoadCascade(Menu menu) {
        final Menu subMenu = new Menu(menu);
        final AcceleratorMenuItem menuItem = new AcceleratorMenuItem(menu, SWT.CASCADE);
        menuItem.setImage(IconLoader.load(IconName.Open));
        menuItem.setText("&Load");
        menuItem.setMenu(subMenu);
        loadQueryItem = addLoadQueryItem(subMenu);
        loadFileItem = addLoadFileItem(subMenu);
        loadTaskItem = addLoadTaskItem(subMenu);
        return menuItem;
    }

    /**
     * Follows the same pattern as addLoadCascade for the save fields. The separators are added
     * whatever is licensed, so with neither queries nor tasks licensed the submenu starts and ends
     * with a separator around the two file entries.
     */
    protected AcceleratorMenuItem addSaveCascade(Menu menu) {
        final Menu subMenu = new Menu(menu);
        final AcceleratorMenuItem menuItem = new AcceleratorMenuItem(menu, SWT.CASCADE);
        menuItem.setImage(IconLoader.load(IconName.Save));
        menuItem.setText("&Save");
        menuItem.setMenu(subMenu);
        saveQueryItem = addSaveQueryItem(subMenu);
        saveQueryAsItem = addSaveQueryAsItem(subMenu);
        MenuUtils.appendSeparator(subMenu);
        saveFileItem = addSaveFileItem(subMenu);
        saveFileAsItem = addSaveFileAsItem(subMenu);
        MenuUtils.appendSeparator(subMenu);
        saveTaskItem = addSaveTaskItem(subMenu);
        saveTaskAsItem = addSaveTaskAsItem(subMenu);
        return menuItem;
    }

    protected AcceleratorMenuItem addLoadFileItem(Menu menu) {
        final AcceleratorMenuItem menuItem = createItem(menu, "&Load file");
        menuItem.setImage(IconLoader.load(IconName.OpenFile));
        menuItem.addSelectionListener(new LoadFileListener(this));
        ShortcutHints.bindShortcut(menuItem, Action2.MAIN_MENU_FILE_OPEN_FILE, shortcutTable);
        return menuItem;
    }


    /**
     * Returns null without creating anything when the feature is missing. The handler resolves its
     * target at click time: it takes the selected tab's control, or the selected panel of an
     * IntelliShell script tab. It calls loadQuery only when that target is a QueryEditor; any
     * other tab makes the click do nothing.
     */
    protected AcceleratorMenuItem addLoadQueryItem(Menu menu) {
        if (!AppInfo.hasFeature(Feature.SAVED_QUERIES_AND_HISTORY)) {
            return null;
        }

        final AcceleratorMenuItem menuItem = createItem(menu, "&Load query");
        menuItem.setImage(IconLoader.load(IconName.Open));
        menuItem.addListener(SWT.Selection, event -> {
            TabContent tabContent = documentHost.getSelectedTab().getTabControl();

            if (tabContent instanceof IntelliShellScriptTab) {
                tabContent = ((IntelliShellScriptTab) tabContent).getSelectedPanel();
            }

            if (tabContent instanceof QueryEditor) {
                ((QueryEditor) tabContent).loadQuery();
            }
        });

        ShortcutHints.bindShortcut(menuItem, Action2.MAIN_MENU_QUERY_LOAD_QUERY, shortcutTable);
        return menuItem;
    }

    /**
     * Loads only when the selected tab's control is a TaskEditor; other tabs ignore the click.
     */
    protected AcceleratorMenuItem addLoadTaskItem(Menu menu) {
        if (!AppInfo.hasFeature(Feature.TASKS)) {
            return null;
        }

        final AcceleratorMenuItem menuItem = createItem(menu, "&Load task");
        menuItem.setImage(IconLoader.load(IconName.OpenTask));
        menuItem.addListener(SWT.Selection, event -> {
            TabContent tabContent = documentHost.getSelectedTab().getTabControl();
            if (tabContent instanceof TaskEditor) {
                ((TaskEditor) tabContent).loadTask();
            }});

        ShortcutHints.bindShortcut(menuItem, Action2.MAIN_MENU_TASK_LOAD_TASK, shortcutTable);
        return menuItem;
    }

    protected AcceleratorMenuItem addSaveFileItem(Menu menu) {
        final AcceleratorMenuItem menuItem = createItem(menu, "&Save file");
        menuItem.setImage(IconLoader.load(IconName.SaveAsFile));
        menuItem.addSelectionListener(new SaveFileListener(this));
        ShortcutHints.bindShortcut(menuItem, Action2.MAIN_MENU_FILE_SAVE_FILE, shortcutTable);
        return menuItem;
    }

    protected AcceleratorMenuItem addSaveFileAsItem(Menu menu) {
        final AcceleratorMenuItem menuItem = createItem(menu, "Save file &as");
        menuItem.setImage(IconLoader.load(IconName.SaveAsFile));
        menuItem.addSelectionListener(new SaveFileAsListener(this));
        ShortcutHints.bindShortcut(menuItem, Action2.MAIN_MENU_FILE_SAVE_FILE_AS, shortcutTable);
        return menuItem;
    }

    /**
     * Unlike addLoadQueryItem, this handler does not look inside an IntelliShellScriptTab. It
     * saves only when the selected tab's control is itself a QueryEditor and does nothing
     * otherwise.
     */
    protected AcceleratorMenuItem addSaveQueryItem(Menu menu) {
        if (!AppInfo.hasFeature(Feature.SAVED_QUERIES_AND_HISTORY)) {
            return null;
        }

        final AcceleratorMenuItem menuItem = createItem(menu, "&Save query");
        menuItem.setImage(IconLoader.load(IconName.Save));
        menuItem.addListener(SWT.Selection, event -> {
                TabContent tabContent = documentHost.getSelectedTab().getTabControl();
                if (tabContent instanceof QueryEditor) {
                    ((QueryEditor) tabContent).saveQuery();
                }});

        ShortcutHints.bindShortcut(menuItem, Action2.MAIN_MENU_QUERY_SAVE_QUERY, shortcutTable);
        return menuItem;
    }

    /**
     * Uses the same target rule as Save query, calling saveQueryAs instead.
     */
    protected AcceleratorMenuItem addSaveQueryAsItem(Menu menu) {
        if (!AppInfo.hasFeature(Feature.SAVED_QUERIES_AND_HISTORY)) {
            return null;
        }

        final AcceleratorMenuItem menuItem = createItem(menu, "Save query &as");
        menuItem.setImage(IconLoader.load(IconName.Save));
        menuItem.addListener(SWT.Selection, event -> {
            TabContent tabContent = documentHost.getSelectedTab().getTabControl();
            if (tabContent instanceof QueryEditor) {
                ((QueryEditor) tabContent).saveQueryAs();
            }
        });
        ShortcutHints.bindShortcut(menuItem, Action2.MAIN_MENU_QUERY_SAVE_QUERY_AS, shortcutTable);
        return menuItem;
    }

    /**
     * Save task and Save task as follow the TaskEditor rule of addLoadTaskItem, and each returns
     * null when TASKS is not licensed.
     */
    protected AcceleratorMenuItem addSaveTaskItem(final Menu menu) {
        if (!AppInfo.hasFeature(Feature.TASKS)) {
            return null;
        }

        final AcceleratorMenuItem menuItem = createItem(menu, "&Save task");
        menuItem.setImage(IconLoader.load(IconName.SaveAsTask));
        menuItem.addListener(SWT.Selection,
                event -> {TabContent tabContent = documentHost.getSelectedTab().getTabControl();
                if (tabContent instanceof TaskEditor) {
                    ((TaskEditor) tabContent).saveTask();
                }});

        ShortcutHints.bindShortcut(menuItem, Action2.MAIN_MENU_TASK_SAVE_TASK, shortcutTable);
        return menuItem;
    }

    protected AcceleratorMenuItem addSaveTaskAsItem(final Menu menu) {
        if (!AppInfo.hasFeature(Feature.TASKS)) {
            return null;
        }

        final AcceleratorMenuItem menuItem = createItem(menu, "Save task &as");
        menuItem.setImage(IconLoader.load(IconName.SaveAsTask));
        menuItem.addListener(SWT.Selection, event -> {
            TabContent tabContent = documentHost.getSelectedTab().getTabControl();
            if (tabContent instanceof TaskEditor) {
                ((TaskEditor) tabContent).saveTaskAs();
            }});

        ShortcutHints.bindShortcut(menuItem, Action2.MAIN_MENU_TASK_SAVE_TASK_AS, shortcutTable);
        return menuItem;
    }

    /**
     * buildFileMenu stores the result in databaseItem; it is null without VALUE_SEARCH.
     */
    private AcceleratorMenuItem addSearchItem(Menu menu) {
        if (!AppInfo.hasFeature(Feature.VALUE_SEARCH)) {
            return null;
        }
        final AcceleratorMenuItem menuItem = new AcceleratorMenuItem(menu, SWT.PUSH);
        menuItem.setText("Search in...");
        ShortcutHints.bindShortcut(menuItem, Action2.MAIN_MENU_FILE_OPEN_VALUESEARCH, shortcutTable);
        menuItem.setImage(IconLoader.load(IconName.Search));
        menuItem.addSelectionListener(new ValueSearchListener(this));
        return menuItem;
    }

    /**
     * Reaches the controller through AppWindow.getInstance() at click time, not through the
     * appWindow field, and binds no shortcut.
     */
    private AcceleratorMenuItem addSqlImportItem(Menu menu) {
        if (!AppInfo.hasFeature(Feature.SQL_IMPORT)) {
            return null;
        }
        final AcceleratorMenuItem menuItem = new AcceleratorMenuItem(menu, SWT.PUSH);
        menuItem.setText("Manage S&QL Connections");
        menuItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> AppWindow.getInstance().getController().manageSqlConnections()));
        return menuItem;
    }

    /**
     * On macOS in an embedded window, quitting goes through native application-menu handlers, so
     * nothing is appended to the File menu. On every other path a separator and an Exit item are
     * added.
     */
    protected void addQuitItem(boolean embedded, Menu menu, final String appName) {
        if (Platform.isMac() && embedded) {

            // The handlers are attached once. On rebuilds the flag is already true, and the
            // handlers from the first build stay in place.
            if (menuBarInstalled) {
                return;
            }
            CocoaUIEnhancer enhancer = new CocoaUIEnhancer(appName);

            final ActivateAndEditAction editAction = new ActivateAndEditAction(this);
            final ActivateAndOpenAction openAction = new ActivateAndOpenAction(this);
            // Each step runs only while doit is still true. confirmExit may cancel the quit; then,
            // when confirm-on-exit is off, closeAllManagers may cancel it. Only a quit that passes
            // both starts the shutdown.
            enhancer.attachHandlers(appWindow.getShell().getDisplay(), event -> {
                if (event.doit) {
                     event.doit = appWindow.confirmExit();
                }
                if (event.doit && !AppSettings.getInstance().isConfirmOnExit()) {
                    event.doit = TabManager.closeAllManagers();
                }
                if (event.doit) {
                    appWindow.beginShutdown();
                }
            }, editAction, openAction);
        } else {
            MenuUtils.appendSeparator(menu);
            final AcceleratorMenuItem menuItem = createItem(menu, "E&xit");
            ShortcutHints.bindShortcut(menuItem, Action2.MAIN_MENU_FILE_EXIT, shortcutTable);
            menuItem.addSelectionListener(new CloseShellListener(this));
        }
    }

    /**
     * Called only off macOS, from buildEditMenu.
     */
    protected AcceleratorMenuItem addPreferencesItem(Menu menu) {
        AcceleratorMenuItem menuItem = createItem(menu, "&Preferences...");
        ShortcutHints.bindShortcut(menuItem, Action2.MAIN_MENU_EDIT_PREFERENCES, shortcutTable);
        menuItem.addSelectionListener(new OpenShellDialogListener(this));
        return menuItem;
    }


    protected AcceleratorMenuItem addToggleToolbarItem(Menu menu) {
        AcceleratorMenuItem menuItem = createItem(menu, "Show Global Toolbar");
        ShortcutHints.bindShortcut(menuItem, Action2.MAIN_MENU_VIEW_TOGGLE_GLOBAL_TOOLBAR, shortcutTable);
        menuItem.addSelectionListener(new ToggleGlobalToolbarListener(this));
        return menuItem;
    }


    /**
     * Starts disabled; applyPermissions enables it when option02, 03, 06 or 07 is set.
     */
    protected AcceleratorMenuItem addHistoryManagerItem(Menu menu) {
        if (!AppInfo.hasFeature(Feature.SAVED_QUERIES_AND_HISTORY)) {
            return null;
        }
        final AcceleratorMenuItem menuItem = createItem(menu, "History Manager...");
        menuItem.setEnabled(false);
        menuItem.addSelectionListener(new ShowEditorListener(this));
        return menuItem;
    }


    /**
     * The split items start disabled and are turned on only through the splitEnabled argument of
     * setTabItemsState; disableTabItems always turns them off again.
     */
    protected AcceleratorMenuItem addSplitHorizontalItem(Menu menu) {
        AcceleratorMenuItem menuItem = new AcceleratorMenuItem(menu, SWT.PUSH);
        menuItem.setEnabled(false);
        menuItem.setText("Split Horizontally");
        menuItem.addSelectionListener(new SplitHorizontallyListener(this));
        return menuItem;
    }


    protected AcceleratorMenuItem addSplitVerticalItem(Menu menu) {
        AcceleratorMenuItem menuItem = new AcceleratorMenuItem(menu, SWT.PUSH);
        menuItem.setEnabled(false);
        menuItem.setText("Split Vertically");
        menuItem.addSelectionListener(new SplitVerticallyListener(this));
        return menuItem;
    }


    /**
     * The close and tab-navigation items start disabled until setTabItemsState or disableTabItems
     * is called with true.
     */
    protected AcceleratorMenuItem addCloseTabItem(Menu menu) {
        AcceleratorMenuItem menuItem = createItem(menu, "C&lose Tab");
        ShortcutHints.bindShortcut(menuItem, Action2.MAIN_MENU_VIEW_CLOSE_TAB, shortcutTable);
        menuItem.setEnabled(false);
        menuItem.addSelectionListener(new DisableToolbarListener(this));
        return menuItem;
    }


    protected AcceleratorMenuItem addCloseTabNoPromptItem(Menu menu) {
        AcceleratorMenuItem menuItem = createItem(menu, "C&lose Tab (No Pro&mpt)");
        ShortcutHints.bindShortcut(menuItem, Action2.MAIN_MENU_VIEW_CLOSE_TAB_NO_PROMPT, shortcutTable);
        menuItem.setEnabled(false);
        menuItem.addSelectionListener(new EnableToolbarListener(this));
        return menuItem;
    }


    protected AcceleratorMenuItem addNextTabItem(Menu menu) {
        AcceleratorMenuItem menuItem = createItem(menu, "Ne&xt Tab");
        menuItem.setEnabled(false);
        ShortcutHints.bindShortcut(menuItem, Action2.MAIN_MENU_VIEW_NEXT_TAB, shortcutTable);
        menuItem.addSelectionListener(new TraverseNextListener(this));
        return menuItem;
    }


    protected AcceleratorMenuItem addPreviousTabItem(Menu menu) {
        AcceleratorMenuItem menuItem = createItem(menu, "&Previous Tab");
        menuItem.setEnabled(false);
        ShortcutHints.bindShortcut(menuItem, Action2.MAIN_MENU_VIEW_PREVIOUS_TAB, shortcutTable);
        menuItem.addSelectionListener(new TraversePreviousListener(this));
        return menuItem;
    }


    /**
     * The step and refresh-document items use SWT.NONE, which SWT treats as a push item, and no
     * shortcut is bound for them.
     */
    protected AcceleratorMenuItem addStepOutItem(Menu menu) {
        AcceleratorMenuItem menuItem = new AcceleratorMenuItem(menu, SWT.NONE);
        menuItem.setText("Step &Out");
        menuItem.addSelectionListener(new DocsViewRefreshListener(this));
        return menuItem;
    }


    protected AcceleratorMenuItem addStepIntoCellItem(Menu menu) {
        AcceleratorMenuItem menuItem = new AcceleratorMenuItem(menu, SWT.NONE);
        menuItem.setText("Step Into &Cell");
        menuItem.addSelectionListener(new DocsViewPrintListener(this));
        return menuItem;
    }


    protected AcceleratorMenuItem addStepIntoColumnItem(Menu menu) {
        AcceleratorMenuItem menuItem = new AcceleratorMenuItem(menu, SWT.NONE);
        menuItem.setText("&Step Into Column");
        menuItem.addSelectionListener(new DocsViewExportListener(this));
        return menuItem;
    }


    protected AcceleratorMenuItem addRefreshDocumentItem(Menu menu) {
        AcceleratorMenuItem menuItem = new AcceleratorMenuItem(menu, SWT.NONE);
        menuItem.setText("Refres&h Document");
        menuItem.addSelectionListener(new DocsViewCloseListener(this));
        return menuItem;
    }


    /**
     * Starts disabled; setRefreshViewEnabled or setRunActionsEnabled turns it on.
     */
    protected AcceleratorMenuItem addRefreshViewItem(Menu menu) {
        AcceleratorMenuItem menuItem = createItem(menu, "&Refresh View");
        ShortcutHints.bindShortcut(menuItem, Action2.MAIN_MENU_VIEW_REFRESH_VIEW, shortcutTable);
        menuItem.setEnabled(false);
        menuItem.addSelectionListener(new RefreshDataListener(this));
        return menuItem;
    }


    /**
     * MOD1 is Command on macOS and Ctrl elsewhere, so the key is Cmd+M or Ctrl+M.
     */
    protected AcceleratorMenuItem addMinimizeItem(Menu menu) {
        final AcceleratorMenuItem menuItem = createItem(menu, "&Minimize");
        menuItem.setAccelerator(SWT.MOD1 + 'M', true);
        menuItem.addSelectionListener(new MinimizeWindowListener(this));
        return menuItem;
    }


    /**
     * macOS gets MOD1+F11 and other platforms plain F11.
     */
    protected AcceleratorMenuItem addFullScreenItem(Menu menu) {
        final AcceleratorMenuItem menuItem = createItem(menu, "&Full Screen");
        if (Platform.isMac()) {
            menuItem.setAccelerator(SWT.MOD1 + SWT.F11, true);
        } else {
            menuItem.setAccelerator(SWT.F11, true);
        }
        menuItem.addSelectionListener(new ToggleFullScreenListener(this));
        return menuItem;
    }


    /**
     * The File-menu open items share one pattern: null without their feature, otherwise an icon, a
     * shortcut from the shared registry and a listener.
     */
    protected AcceleratorMenuItem addIntelliShellItem(Menu menu) {
        if (!AppInfo.hasFeature(Feature.INTELLISHELL)) {
            return null;
        }
        final AcceleratorMenuItem menuItem = createItem(menu, "Open Inte&lliShell");
        menuItem.setImage(IconLoader.load(IconName.IntelliShell));
        ShortcutHints.bindShortcut(menuItem, Action2.MAIN_MENU_FILE_OPEN_INTELLISHELL, shortcutTable);
        menuItem.addSelectionListener(new OpenIntelliShellListener(this));
        return menuItem;
    }

    protected AcceleratorMenuItem addOpenTasksItem(Menu menu) {
        if (!AppInfo.hasFeature(Feature.TASKS)) {
            return null;
        }
        final AcceleratorMenuItem menuItem = createItem(menu, "Open &Tasks");
        menuItem.setImage(IconLoader.load(IconName.Tasks));
        ShortcutHints.bindShortcut(menuItem, Action2.MAIN_MENU_FILE_OPEN_TASKS, shortcutTable);
        menuItem.addSelectionListener(new ShowPropertiesListener(this));
        return menuItem;
    }

    protected AcceleratorMenuItem addOpenSqlItem(Menu menu) {
        if (!AppInfo.hasFeature(Feature.SQL_QUERY)) {
            return null;
        }
        final AcceleratorMenuItem menuItem = createItem(menu, "Open S&QL");
        menuItem.setImage(IconLoader.load(IconName.SQL));
        ShortcutHints.bindShortcut(menuItem, Action2.MAIN_MENU_FILE_OPEN_SQL, shortcutTable);
        menuItem.addSelectionListener(new RemoveSelectedListener(this));
        return menuItem;
    }


    protected AcceleratorMenuItem addDropDatabaseItem(Menu menu) {
        final AcceleratorMenuItem menuItem = createItem(menu, "&Drop Database");
        menuItem.addSelectionListener(new NewWindowListener(this));
        return menuItem;
    }


    /**
     * Called by both buildFileMenu and buildDatabaseMenu, giving one widget per menu, each with
     * its own listener instance.
     */
    protected AcceleratorMenuItem addAddDatabaseItem(Menu menu) {
        final AcceleratorMenuItem menuItem = createItem(menu, "&Add Database...");
        menuItem.addSelectionListener(new CloseWindowListener(this));
        return menuItem;
    }


    protected AcceleratorMenuItem addCopyTreeItem(Menu menu) {
        if (!AppInfo.hasFeature(Feature.COPY_CONNECTION_TREE_ITEMS)) {
            return null;
        }
        AcceleratorMenuItem menuItem = new AcceleratorMenuItem(menu, SWT.PUSH);
        menuItem.addSelectionListener(new UndoListener(this));
        return menuItem;
    }


    protected AcceleratorMenuItem addCopyAllCollectionsItem(Menu menu) {
        if (!AppInfo.hasFeature(Feature.COPY_CONNECTION_TREE_ITEMS)) {
            return null;
        }
        AcceleratorMenuItem menuItem = createItem(menu, "&Copy All Collections/Views/Buckets");
        menuItem.addSelectionListener(new RedoListener(this));
        return menuItem;
    }


    protected AcceleratorMenuItem addPasteCollectionItem(Menu menu) {
        if (!AppInfo.hasFeature(Feature.COPY_CONNECTION_TREE_ITEMS)) {
            return null;
        }
        AcceleratorMenuItem menuItem = createItem(menu, "&Paste Collection");
        menuItem.addSelectionListener(new ClearSessionListener(this));
        return menuItem;
    }


    /**
     * Shared by the Database and Collection import entries, which differ only in label.
     */
    protected AcceleratorMenuItem addImportItem(Menu menu, String label) {
        final AcceleratorMenuItem menuItem = createItem(menu, label);
        menuItem.addSelectionListener(new ClosePanelListener(this));
        return menuItem;
    }


    protected AcceleratorMenuItem addDropCollectionItem(Menu menu) {
        AcceleratorMenuItem menuItem = createItem(menu, "D&rop Collection");
        menuItem.addSelectionListener(new ShowAboutListener(this));
        return menuItem;
    }


    protected AcceleratorMenuItem addClearCollectionItem(Menu menu) {
        AcceleratorMenuItem menuItem = createItem(menu, "C&lear Collection");
        menuItem.addSelectionListener(new ShowPreferencesListener(this));
        return menuItem;
    }


    protected AcceleratorMenuItem addDuplicateCollectionItem(Menu menu) {
        final AcceleratorMenuItem menuItem = createItem(menu, "D&uplicate Collection");
        menuItem.addSelectionListener(new DuplicateCollectionListener(this));
        return menuItem;
    }


    protected AcceleratorMenuItem addRenameCollectionItem(Menu menu) {
        final AcceleratorMenuItem menuItem = createItem(menu, "Rena&me Collection...");
        menuItem.addSelectionListener(new RenameCollectionListener(this));
        return menuItem;
    }


    protected AcceleratorMenuItem addCompareItem(Menu menu) {
        if (!AppInfo.hasFeature(Feature.COMPARE_AND_SYNC)) {
            return null;
        }
        final AcceleratorMenuItem menuItem = createItem(menu, "&Compare To...");
        menuItem.setImage(IconLoader.load(IconName.DCS));
        menuItem.addSelectionListener(new ExitAppListener(this));
        return menuItem;
    }


    protected AcceleratorMenuItem addAnalyzeSchemaItem(Menu menu) {
        if (!AppInfo.hasFeature(Feature.SCHEMA_EXPLORER)) {
            return null;
        }
        final AcceleratorMenuItem menuItem = createItem(menu, "&Analyze Schema...");
        menuItem.setImage(IconLoader.load(IconName.SolriNia));
        menuItem.addSelectionListener(new ToggleToolbarListener(this));
        return menuItem;
    }


    /**
     * Gates the item only when the ItemType names a feature; a null getAppFeature() always gives
     * an item. Example: for DATA_MASKING with an unlicensed feature the method returns null,
     * buildCollectionMenu stores null in maskCollectionItem, and CollectionMenuListener receives
     * it. The listener keeps the ItemType, so one listener class serves every item made here.
     */
    protected AcceleratorMenuItem addFeatureItem(Menu menu, String label, IconName icon, ItemType itemType) {
        if ((itemType.getAppFeature() != null) && (!AppInfo.hasFeature(itemType.getAppFeature()))) {
            return null;
        }
        final AcceleratorMenuItem menuItem = createItem(menu, label);
        menuItem.setImage(IconLoader.load(icon));
        menuItem.addSelectionListener(new OpenSelectedListener(this, itemType));
        return menuItem;
    }


    protected AcceleratorMenuItem addShowCollectionStatsItem(Menu menu) {
        final AcceleratorMenuItem menuItem = createItem(menu, "S&how Collection Statistics");
        menuItem.addSelectionListener(new ShowCollectionStatisticsListener(this));
        return menuItem;
    }


    /**
     * Add View Here shares AGGREGATION_EDITOR with the Aggregation Editor and Add View items, so
     * all three appear or vanish together.
     */
    protected AcceleratorMenuItem addAddViewHereItem(Menu menu) {
        if (!AppInfo.hasFeature(Feature.AGGREGATION_EDITOR)) {
            return null;
        }
        final AcceleratorMenuItem menuItem = createItem(menu, "Add Vie&w Here...");
        menuItem.addSelectionListener(new ConnectionMenuListener(this));
        return menuItem;
    }


    protected AcceleratorMenuItem addValidatorItem(Menu menu) {
        if (!AppInfo.hasFeature(Feature.ADD_EDIT_VALIDATORS)) {
            return null;
        }
        final AcceleratorMenuItem menuItem = createItem(menu, "Add / Edit &Validator...");
        menuItem.addSelectionListener(new ShellMenuListener(this));
        return menuItem;
    }


    protected AcceleratorMenuItem addAddIndexItem(Menu menu, String label) {
        final AcceleratorMenuItem menuItem = createItem(menu, label);
        menuItem.addSelectionListener(new AddIndexListener(this));
        return menuItem;
    }


    protected AcceleratorMenuItem addEditIndexItem(Menu menu, String label) {
        AcceleratorMenuItem menuItem = createItem(menu, label);
        menuItem.addSelectionListener(new ViewDocumentListener(this));
        return menuItem;
    }


    /**
     * Copy Collection, Copy Index, Copy Bucket and the Database copy and paste items all check
     * COPY_CONNECTION_TREE_ITEMS, so one feature governs every copy and paste entry for tree
     * items.
     */
    protected AcceleratorMenuItem addCopyCollectionItem(Menu menu) {
        if (!AppInfo.hasFeature(Feature.COPY_CONNECTION_TREE_ITEMS)) {
            return null;
        }
        AcceleratorMenuItem menuItem = createItem(menu, "Cop&y Collection");
        menuItem.addSelectionListener(new ShowMetaListener(this));
        return menuItem;
    }

    /**
     * Shared by both Export entries, in the Database and Collection menus, which differ only in
     * label.
     */
    protected AcceleratorMenuItem createAcceleratorItem(Menu menu, String label) {
        AcceleratorMenuItem menuItem = createItem(menu, label);
        menuItem.addSelectionListener(new ShowStatsListener(this));
        return menuItem;
    }

    /**
     * Starts disabled; setLoadQueryEnabled, called by applyPermissions with option05, is what
     * enables it.
     */
    protected AcceleratorMenuItem addVisualQueryBuilderItem(Menu menu) {
        if (!AppInfo.hasFeature(Feature.VISUAL_QUERY_BUILDER)) {
            return null;
        }
        final AcceleratorMenuItem menuItem = createItem(menu, "&Show Visual Query Builder");
        ShortcutHints.bindShortcut(menuItem, Action2.MAIN_MENU_COLLECTION_TOGGLE_VQB, shortcutTable);
        menuItem.setEnabled(false);
        menuItem.addSelectionListener(new ResetSelectionListener(this));
        return menuItem;
    }

    protected MenuItem addDeleteDialogItem(Menu menu) {
        MenuItem menuItem = createItem(menu, "Delete Dialog...");
        menuItem.addSelectionListener(new CollapseDocumentListener(this));
        return menuItem;
    }


    protected MenuItem addUpdateDialogItem(Menu menu) {
        MenuItem menuItem = createItem(menu, "Update Dialog...");
        menuItem.addSelectionListener(new ExpandDocumentListener(this));
        return menuItem;
    }


    /**
     * Starts disabled and is not kept in a field; it is handed only to CollectionMenuListener.
     */
    protected AcceleratorMenuItem addInsertDocumentItem(Menu menu) {
        AcceleratorMenuItem menuItem = createItem(menu, "Insert &Document...");
        menuItem.setEnabled(false);
        menuItem.addSelectionListener(new SaveDocumentListener(this));
        return menuItem;
    }


    protected AcceleratorMenuItem addMapReduceItem(Menu menu) {
        if (!AppInfo.hasFeature(Feature.MAP_REDUCE)) {
            return null;
        }
        final AcceleratorMenuItem menuItem = createItem(menu, "Open &Map-Reduce");
        menuItem.setImage(IconLoader.load(IconName.MapReduceColor));
        ShortcutHints.bindShortcut(menuItem, Action2.MAIN_MENU_COLLECTION_OPEN_MAP_REDUCE, shortcutTable);
        menuItem.addSelectionListener(new ShowSelectedListener(this));
        return menuItem;
    }


    protected AcceleratorMenuItem addOpenAggregationItem(Menu menu) {
        if (!AppInfo.hasFeature(Feature.AGGREGATION_EDITOR)) {
            return null;
        }
        final AcceleratorMenuItem menuItem = createItem(menu, "Open &Aggregation Editor");
        menuItem.setImage(IconLoader.load(IconName.Aggregation));
        ShortcutHints.bindShortcut(menuItem, Action2.MAIN_MENU_COLLECTION_OPEN_AGGREGATION_EDITOR, shortcutTable);
        menuItem.addSelectionListener(new FilterListener(this));
        return menuItem;
    }


    /**
     * Null without COLLECTION_TAB; the returned item goes into openCollectionTabItem, which
     * setCollectionTabEnabled toggles.
     */
    protected AcceleratorMenuItem addOpenCollectionTabItem(Menu menu) {
        if (!AppInfo.hasFeature(Feature.COLLECTION_TAB)) {
            return null;
        }
        final AcceleratorMenuItem menuItem = createItem(menu, "&Open Collection Tab");
        ShortcutHints.bindShortcut(menuItem, Action2.MAIN_MENU_COLLECTION_OPEN_COLLECTION_TAB, shortcutTable);
        ShortcutHints.bindShortcut(menuItem, Action2.MAIN_MENU_COLLECTION_OPEN_COLLECTION_TAB, shortcutTable);
        menuItem.addSelectionListener(new OpenCollectionTabListener(this));
        menuItem.setImage(IconLoader.load(IconName.Collection));
        return menuItem;

    }

    protected AcceleratorMenuItem addDropIndexItem(Menu menu) {
        AcceleratorMenuItem menuItem = createItem(menu, "&Drop Index");
        menuItem.addSelectionListener(new ListRefreshListener(this));
        return menuItem;
    }


    protected AcceleratorMenuItem addHideIndexItem(Menu menu) {
        AcceleratorMenuItem menuItem = createItem(menu, "&Hide Index");
        menuItem.addSelectionListener(new EnableOnListener(this));
        return menuItem;
    }


    protected AcceleratorMenuItem addUnhideIndexItem(Menu menu) {
        AcceleratorMenuItem menuItem = createItem(menu, "&UnHide Index");
        menuItem.addSelectionListener(new EnableOffListener(this));
        return menuItem;
    }


    protected AcceleratorMenuItem addCopyIndexItem(Menu menu) {
        if (!AppInfo.hasFeature(Feature.COPY_CONNECTION_TREE_ITEMS)) {
            return null;
        }
        final AcceleratorMenuItem menuItem = createItem(menu, "Cop&y Index");
        menuItem.addSelectionListener(new StatsListener(this));
        return menuItem;
    }


    protected AcceleratorMenuItem addViewIndexDetailsItem(Menu menu) {
        AcceleratorMenuItem menuItem = createItem(menu, "&View details");
        menuItem.addSelectionListener(new ShowInfoListener(this));
        return menuItem;
    }


    protected MenuItem addDeleteDocumentItem(Menu menu) {
        final MenuItem menuItem = createItem(menu, "&Delete Document");
        menuItem.addSelectionListener(new DocumentRemoveListener(this));
        return menuItem;
    }


    protected MenuItem addEditJsonItem(Menu menu) {
        MenuItem menuItem = createItem(menu, "Edit Document (&JSON)...");
        menuItem.addSelectionListener(new DocumentCloseListener(this));
        return menuItem;
    }


    protected MenuItem addViewJsonItem(Menu menu) {
        final MenuItem menuItem = createItem(menu, "Vie&w Document (JSON)...");
        menuItem.addSelectionListener(new DocumentEditListener(this));
        return menuItem;
    }

    protected MenuItem addAddFieldItem(Menu menu) {
        if (!AppInfo.hasFeature(Feature.ADD_FIELD)) {
            return null;
        }
        final MenuItem menuItem = createItem(menu, "&Add Field/Value...");
        menuItem.addSelectionListener(new AddItemListener(this));
        return menuItem;
    }

    protected MenuItem addRenameFieldItem(Menu menu) {
        if (!AppInfo.hasFeature(Feature.RENAME_FIELD)) {
            return null;
        }
        final MenuItem menuItem = createItem(menu, "Re&name Field...");
        menuItem.addSelectionListener(new DocumentSaveListener(this));
        return menuItem;
    }

    protected MenuItem addRemoveFieldItem(Menu menu) {
        if (!AppInfo.hasFeature(Feature.REMOVE_FIELD)) {
            return null;
        }
        final MenuItem menuItem = createItem(menu, "Re&move Field");
        menuItem.addSelectionListener(new DeleteItemListener(this));
        return menuItem;
    }


    protected MenuItem addEditValueItem(Menu menu) {
        if (!AppInfo.hasFeature(Feature.EDIT_VALUE_TYPE)) {
            return null;
        }
        final MenuItem menuItem = createItem(menu, "&Edit Value / Type...");
        menuItem.addSelectionListener(new EditValueListener(this));
        return menuItem;
    }


    protected MenuItem addPasteDocumentItem(Menu menu) {
        final MenuItem menuItem =  createItem(menu, "&Paste Document(s)");
        menuItem.addSelectionListener(new DocumentNewListener(this));
        return menuItem;
    }


    protected MenuItem addCopyDocumentItem(Menu menu) {
        MenuItem menuItem =  createItem(menu, "Copy &Document");
        menuItem.addSelectionListener(new CopyDocumentListener(this));
        return menuItem;
    }


    protected MenuItem addCopyItem(Menu menu, String label, CopyKind copyKind) {
        MenuItem menuItem = createItem(menu, label);
        menuItem.addSelectionListener(new CopyKindListener(this, copyKind));
        return menuItem;
    }


    protected MenuItem addCopyValueTextItem(Menu menu) {
        MenuItem menuItem = createItem(menu, "&Copy Value As Text");
        menuItem.addSelectionListener(new CopyValueAsTextListener(this));
        return menuItem;
    }


    /**
     * A plain SWT MenuItem rather than an AcceleratorMenuItem, built without createItem;
     * addStoredFunctionsItem does the same.
     */
    protected MenuItem addCurrentOperationsItem(Menu menu) {
        if (!AppInfo.hasFeature(Feature.CURRENT_OPERATIONS)) {
            return null;
        }
        final MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
        menuItem.setText("Current &Operations");
        menuItem.addSelectionListener(new CurrentOperationsListener(this));
        return menuItem;
    }


    protected AcceleratorMenuItem addCollectionStatisticsItem(Menu menu) {
        AcceleratorMenuItem menuItem = createItem(menu, "Collection S&tatistics");
        menuItem.addSelectionListener(new CollectionStatisticsListener(this));
        return menuItem;
    }


    protected AcceleratorMenuItem addDatabaseStatisticsItem(Menu menu) {
        AcceleratorMenuItem menuItem = createItem(menu, "Database &Statistics");
        menuItem.addSelectionListener(new DatabaseStatisticsListener(this));
        return menuItem;
    }


    protected MenuItem addStoredFunctionsItem(Menu menu) {
        final MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
        menuItem.setText("Add / Edit Stored Functions");
        menuItem.addSelectionListener(new StoredFunctionsListener(this));
        return menuItem;
    }


    protected AcceleratorMenuItem addRolesItem(Menu menu) {
        if (!AppInfo.hasFeature(Feature.ROLES_TAB)) {
            return null;
        }
        final AcceleratorMenuItem menuItem = createItem(menu, "Manage &Roles");
        menuItem.addSelectionListener(new RolesListener(this));
        return menuItem;
    }


    protected AcceleratorMenuItem addUsersItem(Menu menu) {
        if (!AppInfo.hasFeature(Feature.USERS_TAB)) {
            return null;
        }
        final AcceleratorMenuItem menuItem = createItem(menu, "Manage &Users");
        menuItem.addSelectionListener(new UsersListener(this));
        return menuItem;
    }


    protected AcceleratorMenuItem addGridFsBucketItem(Menu menu) {
        final AcceleratorMenuItem menuItem = createItem(menu, "Add GridFS &Bucket...");
        menuItem.addSelectionListener(new AddGridFsBucketListener(this));
        return menuItem;
    }

    protected AcceleratorMenuItem addViewItem(Menu menu) {
        if (!AppInfo.hasFeature(Feature.AGGREGATION_EDITOR)) {
            return null;
        }
        final AcceleratorMenuItem menuItem = createItem(menu, "Add &View...");
        menuItem.addSelectionListener(new AddViewListener(this));
        return menuItem;
    }

    protected AcceleratorMenuItem addCollectionItem(Menu menu) {
        final AcceleratorMenuItem menuItem = createItem(menu, "Add C&ollection...");
        menuItem.addSelectionListener(new AddCollectionListener(this));
        return menuItem;
    }

    /**
     * Drop Bucket depends on GRIDFS_BUCKET_MANAGEMENT and Copy Bucket on
     * COPY_CONNECTION_TREE_ITEMS, independently of GRIDFS_TAB.
     */
    protected AcceleratorMenuItem addDropBucketItem(Menu menu) {
        if (!AppInfo.hasFeature(Feature.GRIDFS_BUCKET_MANAGEMENT)) {
            return null;
        }
        final AcceleratorMenuItem menuItem = createItem(menu, "&Drop Bucket");
        menuItem.addSelectionListener(new DropBucketListener(this));
        return menuItem;
    }


    protected AcceleratorMenuItem addCopyBucketItem(final Menu menu) {
        if (!AppInfo.hasFeature(Feature.COPY_CONNECTION_TREE_ITEMS)) {
            return null;
        }
        final AcceleratorMenuItem menuItem = createItem(menu, "Cop&y Bucket");
        menuItem.addSelectionListener(new CopyBucketListener(this));
        return menuItem;
    }

    protected MenuItem addGridFsAddFileItem(Menu menu) {
        if (!AppInfo.hasFeature(Feature.GRIDFS_TAB)) {
            return null;
        }
        final MenuItem menuItem = createItem(menu, "&Add File(s)...");
        menuItem.addSelectionListener(new GridFsAddFileListener(this));
        return menuItem;
    }


    protected MenuItem addGridFsRemoveFileItem(Menu menu) {
        if (!AppInfo.hasFeature(Feature.GRIDFS_TAB)) {
            return null;
        }
        final MenuItem menuItem = createItem(menu, "Re&move File(s)");
        menuItem.addSelectionListener(new GridFsRemoveFileListener(this));
        return menuItem;
    }


    protected MenuItem addSaveToDiskItem(Menu menu) {
        if (!AppInfo.hasFeature(Feature.GRIDFS_TAB)) {
            return null;
        }
        final MenuItem menuItem = createItem(menu, "&Save To Disk...");
        menuItem.addSelectionListener(new SaveToDiskListener(this));
        return menuItem;
    }

    protected MenuItem addEditMetaDataItem(Menu menu) {
        if (!AppInfo.hasFeature(Feature.GRIDFS_TAB)) {
            return null;
        }
        final MenuItem menuItem = createItem(menu, "Edit &Meta Data...");
        menuItem.addSelectionListener(new EditMetaDataListener(this));
        return menuItem;
    }

    protected MenuItem addRenameFileItem(Menu menu) {
        if (!AppInfo.hasFeature(Feature.GRIDFS_TAB)) {
            return null;
        }
        MenuItem menuItem = createItem(menu, "Re&name File...");
        menuItem.addSelectionListener(new RenameFileListener(this));
        return menuItem;
    }

    protected MenuItem addViewFileItem(Menu menu) {
        if (!AppInfo.hasFeature(Feature.GRIDFS_TAB)) {
            return null;
        }
        final MenuItem menuItem = createItem(menu, "&View File");
        menuItem.addSelectionListener(new ViewFileListener(this));
        return menuItem;
    }

    /**
     * buildGridFsMenu keeps the result only in a local; it is null without GRIDFS_TAB.
     */
    protected AcceleratorMenuItem addOpenGridFsViewItem(final Menu menu) {
        if (!AppInfo.hasFeature(Feature.GRIDFS_TAB)) {
            return null;
        }
        AcceleratorMenuItem menuItem = createItem(menu, "Open &GridFS View");
        menuItem.addSelectionListener(new OpenGridFsViewListener(this));
        return menuItem;
    }

    /**
     * Wires the three radio items to the DocsProvider found for documentHost at click time. Each
     * handler requests its mode and then sets all three selections only if the provider confirms
     * that mode, so the radio marks follow the provider's actual mode. Example: Table View is
     * clicked and a provider is found; setViewMode(TABLE) runs and isTableView() is true, so tree
     * and JSON are cleared and table is checked. With no provider, the handler does nothing.
     */
    protected void bindViewModeItems(final AcceleratorMenuItem treeItem, final AcceleratorMenuItem tableItem, final AcceleratorMenuItem jsonItem) {
        treeItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
            final DocsProvider docsProvider = appWindow.findDocsProvider(documentHost);
            if (docsProvider != null) {
                docsProvider.setViewMode(ViewMode.TREE);
                if (docsProvider.isTreeView()) {
                    treeItem.setSelection(true);
                    tableItem.setSelection(false);
                    jsonItem.setSelection(false);
                }
            }
        }));

        tableItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
            final DocsProvider docsProvider = appWindow.findDocsProvider(documentHost);
            if (docsProvider != null) {
                docsProvider.setViewMode(ViewMode.TABLE);
                if (docsProvider.isTableView()) {
                    treeItem.setSelection(false);
                    tableItem.setSelection(true);
                    jsonItem.setSelection(false);
                }
            }
        }));

        jsonItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
            final DocsProvider docsProvider = appWindow.findDocsProvider(documentHost);
            if (docsProvider != null) {
                docsProvider.setViewMode(ViewMode.JSON);
                if (docsProvider.isJsonView()) {
                    treeItem.setSelection(false);
                    tableItem.setSelection(false);
                    jsonItem.setSelection(true);
                }
            }
        }));
    }


    /**
     * The three view-mode items start disabled and have no handlers when created.
     * bindViewModeItems adds the handlers, and setViewModeItemsEnabled or setRunActionsEnabled
     * enables the items.
     */
    protected AcceleratorMenuItem addJsonViewItem(Menu menu) {
        AcceleratorMenuItem menuItem = new AcceleratorMenuItem(menu, SWT.RADIO);
        menuItem.setText("&JSON View");
        menuItem.setEnabled(false);
        ShortcutHints.bindShortcut(menuItem, Action2.MAIN_MENU_VIEW_ENABLE_JSON_VIEW, shortcutTable);
        return menuItem;
    }

    protected AcceleratorMenuItem addTableViewItem(Menu menu) {
        AcceleratorMenuItem menuItem = new AcceleratorMenuItem(menu, SWT.RADIO);
        menuItem.setText("Ta&ble View");
        menuItem.setEnabled(false);
        ShortcutHints.bindShortcut(menuItem, Action2.MAIN_MENU_VIEW_ENABLE_TABLE_VIEW, shortcutTable);
        return menuItem;
    }

    protected AcceleratorMenuItem addTreeViewItem(Menu menu) {
        AcceleratorMenuItem menuItem = new AcceleratorMenuItem(menu, SWT.RADIO);
        menuItem.setText("&Tree View");
        menuItem.setEnabled(false);
        ShortcutHints.bindShortcut(menuItem, Action2.MAIN_MENU_VIEW_ENABLE_TREE_VIEW, shortcutTable);
        return menuItem;
    }


    /**
     * Each help entry gets its own listener instance holding its HelpLinks value.
     */
    protected MenuItem addHelpLinkItem(Menu menu, String title, HelpLinks helpLink) {
        AcceleratorMenuItem menuItem = createItem(menu, title);
        menuItem.addSelectionListener(new HelpLinkListener(this, helpLink));
        return menuItem;
    }

    /**
     * The listener is attached in every case, and the item is disabled only afterwards. A
     * restricted edition wins over the admin policy. The policy disables the item only when
     * DisableManualUpdates is exactly Boolean.TRUE, so a missing or non-Boolean value leaves it
     * enabled. Example label: "Check for Updates... (Disabled by Administrator)".
     */
    protected AcceleratorMenuItem addCheckUpdatesItem(Menu menu) {
        AcceleratorMenuItem menuItem = createItem(menu, "Check for Updates...");
        menuItem.addSelectionListener(new CheckUpdatesListener(this, menuItem));
        if (AppInfo.getInstance().isRestrictedEdition()) {
            menuItem.setEnabled(false);
            menuItem.setText(menuItem.getText() + " (not available in this edition)");
        } else if (Boolean.TRUE.equals(AdminPolicy.getValue("DisableManualUpdates"))) {
            menuItem.setText(menuItem.getText() + " (Disabled by Administrator)");
            menuItem.setEnabled(false);
        }
        return menuItem;
    }

    /**
     * Five tutorial entries, each resolving documentHost.getFocusedFolder() at click time, so a
     * tutorial tab opens in whichever folder has focus then. None has a shortcut and none is kept
     * in a field, so no setter can change them later.
     */
    private void addInAppTutorialsMenu(Menu menu) {
        final Menu tutorialsMenu = new Menu(menu);
        final AcceleratorMenuItem tutorialsMenuItem = new AcceleratorMenuItem(menu, SWT.CASCADE);
        tutorialsMenuItem.setText("In-app tutorials");
        tutorialsMenuItem.setMenu(tutorialsMenu);

        final AcceleratorMenuItem aggregation = new AcceleratorMenuItem(tutorialsMenu, SWT.NONE);
        final AcceleratorMenuItem dataMasking = new AcceleratorMenuItem(tutorialsMenu, SWT.NONE);
        final AcceleratorMenuItem migrationToSql = new AcceleratorMenuItem(tutorialsMenu, SWT.NONE);
        final AcceleratorMenuItem migrationFromSql = new AcceleratorMenuItem(tutorialsMenu, SWT.NONE);
        final AcceleratorMenuItem reschema = new AcceleratorMenuItem(tutorialsMenu, SWT.NONE);

        aggregation.setText("Aggregation");
        dataMasking.setText("Data Masking");
        migrationToSql.setText("Migration to SQL");
        migrationFromSql.setText("Migration from SQL");
        reschema.setText("Reschema");

        aggregation.addListener(SWT.Selection, e -> TutorialType.AGGREGATION.createInAppTutorialTab(documentHost.getFocusedFolder()));
        dataMasking.addListener(SWT.Selection, e -> TutorialType.DATA_MASKING.createInAppTutorialTab(documentHost.getFocusedFolder()));
        migrationToSql.addListener(SWT.Selection, e -> TutorialType.MIGRATION_TO_SQL.createInAppTutorialTab(documentHost.getFocusedFolder()));
        migrationFromSql.addListener(SWT.Selection, e -> TutorialType.MIGRATION_FROM_SQL.createInAppTutorialTab(documentHost.getFocusedFolder()));
        reschema.addListener(SWT.Selection, e -> TutorialType.RESCHEMA.createInAppTutorialTab(documentHost.getFocusedFolder()));
    }


    protected AcceleratorMenuItem addWhatsNewItem(Menu menu) {
        final AcceleratorMenuItem menuItem = createItem(menu, "What's New");
        menuItem.addSelectionListener(new WhatsNewListener(this));
        return menuItem;
    }

    /**
     * The returned item goes into quickstartItem, and updateQuickstartItem sets its enabled state
     * and tooltip.
     */
    protected AcceleratorMenuItem addQuickstartItem(Menu menu) {
        AcceleratorMenuItem menuItem = createItem(menu, "Quickstart");
        menuItem.addSelectionListener(new QuickstartListener(this));
        return menuItem;
    }


    protected AcceleratorMenuItem addFeatureGalleryItem(Menu menu) {
        AcceleratorMenuItem menuItem = createItem(menu, "Feature Gallery");
        menuItem.addSelectionListener(new FeaturesDialogListener(this));
        return menuItem;
    }


    /**
     * Called only off macOS, from buildHelpMenu.
     */
    protected MenuItem addAboutItem(Menu menu) {
        final AcceleratorMenuItem menuItem = createItem(menu, "&About...");
        menuItem.addSelectionListener(new ShellDialogListener(this));
        return menuItem;
    }


    protected AcceleratorMenuItem addLicenseItem(Menu menu) {
        AcceleratorMenuItem menuItem = createItem(menu, "My &License");
        menuItem.addSelectionListener(new ShellCloseListener(this));
        return menuItem;
    }

    /**
     * Every push item made by this helper starts enabled with only a label; callers add images,
     * shortcuts and listeners.
     */
    private static AcceleratorMenuItem createItem(Menu menu, String text) {
        AcceleratorMenuItem item = new AcceleratorMenuItem(menu, SWT.PUSH);
        item.setText(text);
        return item;
    }

    /**
     * The drop-down is created on the parent's shell, so a menu built from the bar belongs to the
     * window shell the bar is installed on.
     */
    protected static Menu createSubMenu(Menu parent, String label) {
        MenuItem item = new MenuItem(parent, SWT.CASCADE);
        item.setText(label);
        Menu menu = new Menu(parent.getShell(), SWT.DROP_DOWN);
        item.setMenu(menu);
        return menu;
    }

    /**
     * Sets every direct item of the menu except those listed. Membership uses equals on the
     * varargs, so an empty list changes all items. Example: with three items and the second
     * excluded, the first and third change.
     */
    protected static void setOtherItemsEnabled(Menu menu, boolean enabled, MenuItem... excludedItems) {
        for (final MenuItem item : menu.getItems()) {
            if (!Arrays.asList(excludedItems).contains(item)) {
                item.setEnabled(enabled);
            }
        }
    }

    /**
     * An accelerator of 0 removes an item's key binding in SWT, while the excluded items keep
     * theirs. Only direct children are visited, so items inside cascades keep their accelerators.
     */
    protected static void clearOtherAccelerators(final Menu menu, final MenuItem... excludedItems) {
        for (final MenuItem item : menu.getItems()) {
            if (!Arrays.asList(excludedItems).contains(item)) {
                item.setAccelerator(0);
            }
        }
    }
}
