package app.eldanex.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.AppInfo;
import t3.utils.settings.AppSettings;
import t3.utils.settings.SettingKey;
import t3.utils.Feature;
import t3.utils.shortcuts.Action2;
import t3.utils.shortcuts.ShortcutHints;
import t3.utils.TextUtils2;
import t3.utils.state.CopyOperation;
import t3.utils.gui.AcceleratorMenuItem;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.opentree.BaseTreeView;

/**
 * Tree view of the connections and their nodes. The context menu items of the
 * nodes and their selection listeners are built here.
 */
public final class ConnectionTree extends BaseTreeView implements CopyOperation {

    /**
     * Holds the nodes from the last copy. The paste items read it each time they are built, so
     * their label and enabled state match the clipboard at the moment the menu is created.
     */
    private TreeSelectionModel clipboard = new TreeSelectionModel();

    /**
     * Read once, when the tree is built. Every edition check below compares against this value, so
     * a later change to the setting does not reach menus built by this instance.
     */
    private final String edition = AppSettings.getInstance().get(SettingKey.GlobalToolbar);

    private void addDatabaseStatisticsItem(Menu sourceMenu, boolean optionE) {
        if (!AppInfo.isFeatureVisible(Feature.DATABASE_STATISTICS))
            return;
        AcceleratorMenuItem mntmDatabaseStatistics = new AcceleratorMenuItem(sourceMenu, SWT.PUSH);
        // In SWT, '&' marks the next character as the mnemonic, here B. A literal ampersand needs
        // "&&".
        mntmDatabaseStatistics.setText("D&B Statistics");
        mntmDatabaseStatistics.initialize();
        mntmDatabaseStatistics.setEnabled(optionE);
        mntmDatabaseStatistics.addSelectionListener(new ShowHelpListener(this));
    }

    /**
     * Not gated by any feature flag, so this item is always added. Only optionE disables it.
     */
    private void addStoredFunctionsItem(Menu sourceMenu, boolean optionE) {
        AcceleratorMenuItem mntmAddEditStored = new AcceleratorMenuItem(sourceMenu, SWT.PUSH);
        mntmAddEditStored.initialize();
        mntmAddEditStored.setText("Add / Edit Stored Functions");
        mntmAddEditStored.addSelectionListener(new ShowToolsListener(this));
        mntmAddEditStored.setEnabled(optionE);
    }

    /**
     * The label comes from the caller, and optionE sets the enabled state. Nothing is added when
     * ROLES_TAB is hidden.
     */
    private void addRolesItem(Menu sourceMenu, String option, boolean optionE) {
        if (!AppInfo.isFeatureVisible(Feature.ROLES_TAB))
            return;
        AcceleratorMenuItem mntmRoles = new AcceleratorMenuItem(sourceMenu, SWT.PUSH);
        mntmRoles.initialize();
        mntmRoles.setText(option);
        mntmRoles.setEnabled(optionE);
        mntmRoles.addSelectionListener(new ShowSettingsListener(this) );
    }

    /**
     * No enabled flag is taken, so once visible this item is always enabled.
     */
    private void addManageUsersItem(Menu sourceMenu) {
        if (!AppInfo.isFeatureVisible(Feature.USERS_TAB))
            return;
        AcceleratorMenuItem mntmManageUsers = new AcceleratorMenuItem(sourceMenu, SWT.PUSH);
        mntmManageUsers.initialize();
        mntmManageUsers.setText("Manage &Users");
        mntmManageUsers.addSelectionListener(new ShowFilesListener(this));
    }

    private void addGridFsBucketItem(Menu sourceMenu, boolean optionE) {
        if (!AppInfo.isFeatureVisible(Feature.GRIDFS_BUCKET_MANAGEMENT))
            return;
        AcceleratorMenuItem mntmAddGridfsBucket = new AcceleratorMenuItem(sourceMenu, SWT.PUSH);
        mntmAddGridfsBucket.initialize();
        mntmAddGridfsBucket.setText("Add GridFS &Bucket...");
        mntmAddGridfsBucket.setEnabled(optionE);
        mntmAddGridfsBucket.addSelectionListener(new ShowStatusListener(this));
    }

    /**
     * Uses an icon instead of applyDefaultStyle. The label text is supplied by the caller.
     */
    private void addAggregationItem(Menu sourceMenu, String option, boolean optionE) {
        if (!AppInfo.isFeatureVisible(Feature.AGGREGATION_EDITOR))
            return;
        AcceleratorMenuItem mntmAddAggregation = new AcceleratorMenuItem(sourceMenu, SWT.PUSH);
        mntmAddAggregation.setImage(IconLoader.load(IconName.ViewAdd));
        mntmAddAggregation.setText(option);
        mntmAddAggregation.setEnabled(optionE);
        mntmAddAggregation.addSelectionListener(new RunPrimaryListener(this));
    }

    private void addDropDatabaseItem(Menu sourceMenu, DisplayOptions displayOptions) {
        AcceleratorMenuItem mntmDropDatabase = new AcceleratorMenuItem(sourceMenu, SWT.PUSH);
        mntmDropDatabase.initialize();
        // multiSelection picks the noun form, and dropDisabled alone decides the enabled state.
        // Both come from the caller's DisplayOptions.
        mntmDropDatabase.setText("&Drop " + TextUtils2.pluralize("Database", !displayOptions.multiSelection));
        mntmDropDatabase.setEnabled(!displayOptions.dropDisabled);
        ShortcutHints.applyShortcut(mntmDropDatabase, Action2.MAIN_MENU_DATABASE_DROP);
        mntmDropDatabase.addSelectionListener(new ShowDetailsListener(this));
    }

    private void addActionItem(Menu sourceMenu, String optionS, boolean optionE) {
        // In SWT, a MenuItem created with SWT.NONE falls back to a push item, so this behaves the
        // same as the SWT.PUSH items.
        AcceleratorMenuItem mntmSave = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmSave.initialize();
        mntmSave.setText(optionS);
        mntmSave.setEnabled(optionE);
        mntmSave.addSelectionListener(new SaveListener(this));
    }

    private void addPlainItem(Menu sourceMenu, String option) {
        AcceleratorMenuItem mntmSave = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmSave.initialize();
        mntmSave.setText(option);
        mntmSave.addSelectionListener(new ExportListener2(this));
    }

    private void addPasteCollectionsItem(Menu sourceMenu) {
        if (!AppInfo.isFeatureVisible(Feature.COPY_CONNECTION_TREE_ITEMS))
            return;
        AcceleratorMenuItem mntmPaste = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmPaste.initialize();
        // The label embeds clipboard.toString(), so the clipboard's text form is visible to the
        // user. The next lines disable the item while the clipboard is empty.
        mntmPaste.setText("&Paste " + clipboard.toString());
        ShortcutHints.applyShortcut(mntmPaste, Action2.MAIN_MENU_DATABASE_PASTE_COLLECTIONS);
        mntmPaste.setEnabled(!clipboard.isEmpty());
        mntmPaste.addSelectionListener(new ResetViewListener(this));
    }

    private void addPasteDatabasesItem(Menu sourceMenu) {
        if (!AppInfo.isFeatureVisible(Feature.COPY_CONNECTION_TREE_ITEMS))
            return;
        AcceleratorMenuItem mntmPaste = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmPaste.initialize();
        // The flag passed to nounForm is true only when exactly one node was copied. With zero,
        // two or more nodes the label takes the plural form, which matches the !multiSelection
        // convention used by the other items.
        mntmPaste.setText("&Paste " + TextUtils2.pluralize("Database", (clipboard.nodes.size() == 1) ? true : false));
        ShortcutHints.applyShortcut(mntmPaste, Action2.MAIN_MENU_DATABASE_PASTE_DATABASES);
        mntmPaste.addSelectionListener(new ResetViewAltListener(this));
    }

    private void addCopyNameItem(Menu sourceMenu, DisplayOptions displayOptions) {
        AcceleratorMenuItem mntmCopyName = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmCopyName.initialize();
        mntmCopyName.setText("Cop&y " + TextUtils2.pluralize("Name", !displayOptions.multiSelection));
        ShortcutHints.applyShortcut(mntmCopyName, Action2.CONNECTION_TREE_COPY_NAME);
        mntmCopyName.addSelectionListener(new ShowChartListener(this));
    }

    private void addExportUriItem(Menu sourceMenu) {
        AcceleratorMenuItem mntmExportUri = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmExportUri.initialize();
        mntmExportUri.setText("Export URI...");
        mntmExportUri.addSelectionListener(new ShowTableListener(this));
    }

    /**
     * The Runnable is handed to the listener, so each call can attach a different action under the
     * given label.
     */
    private void addRunnableItem(Menu sourceMenu, String option, Runnable op) {
        AcceleratorMenuItem mntmRunnable = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmRunnable.initialize();
        mntmRunnable.setText(option);
        mntmRunnable.addSelectionListener(new RunnableActionListener(this, op));
    }

    private AcceleratorMenuItem addOpenSqlItem(Menu sourceMenu) {
        // Returns null when the feature is hidden, so callers must check for null before touching
        // the item. When the item is shown, its enabled state is decided only by the edition check
        // below.
        if (!AppInfo.isFeatureVisible(Feature.SQL_QUERY))
            return null;
        AcceleratorMenuItem mntmShowAction = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmShowAction.setText("Open SQL");
        mntmShowAction.setImage(IconLoader.load(IconName.SQL));
        ShortcutHints.applyShortcut(mntmShowAction, Action2.MAIN_MENU_FILE_OPEN_SQL);
        mntmShowAction.addSelectionListener(new ShowCountsListener(this));
        // In edition "B" a tool without its feature stays visible but disabled, with a hint on the edition it needs
        if (edition.equals("B") && !AppInfo.hasFeature(Feature.SQL_QUERY)) {
            mntmShowAction.setEnabled(false);
            mntmShowAction.setToolTipText("This tool is available from Studio 3T " + Feature.SQL_QUERY.minimumEnablingEdition().displayString());
        }
        return mntmShowAction;
    }

    private void addRefreshSelectedItem(Menu sourceMenu) {
        AcceleratorMenuItem mntmRefreshSelectedItem = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmRefreshSelectedItem.setText("Refres&h Selected Item");
        mntmRefreshSelectedItem.initialize();
        ShortcutHints.applyShortcut(mntmRefreshSelectedItem, Action2.CONNECTION_TREE_REFRESH_SELECTED_ITEM);
        mntmRefreshSelectedItem.addSelectionListener(new ShowHistoryListener(this));
    }

    /**
     * Same label and shortcut action as addRefreshSelectedItem. The two methods differ only in the
     * listener attached, so both are bound to CONNECTION_TREE_REFRESH_SELECTED_ITEM.
     */
    private void addRefreshSelectedNodeItem(Menu sourceMenu) {
        AcceleratorMenuItem mntmRefreshSelectedItem_1 = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmRefreshSelectedItem_1.setText("Refres&h Selected Item");
        mntmRefreshSelectedItem_1.initialize();
        ShortcutHints.applyShortcut(mntmRefreshSelectedItem_1, Action2.CONNECTION_TREE_REFRESH_SELECTED_ITEM);
        mntmRefreshSelectedItem_1.addSelectionListener(new ShowSummaryListener(this));
    }

    private void addCopyCollectionItem(Menu sourceMenu, boolean optionE) {
        if (!AppInfo.isFeatureVisible(Feature.COPY_CONNECTION_TREE_ITEMS))
            return;
        AcceleratorMenuItem mntmCopyCollection_1 = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmCopyCollection_1.initialize();
        // Here optionE is the multi-selection flag and is negated into nounForm's singular flag.
        // True gives the plural label, and the item's enabled state is never set from it.
        mntmCopyCollection_1.setText("&Copy " + TextUtils2.pluralize("Collection", !optionE));
        ShortcutHints.applyShortcut(mntmCopyCollection_1, Action2.MAIN_MENU_COLLECTION_COPY);
        mntmCopyCollection_1.addSelectionListener(new ShowFilterListener(this));
    }

    private void addCollectionStatisticsItem(Menu sourceMenu) {
        if (!AppInfo.isFeatureVisible(Feature.COLLECTION_STATISTICS))
            return;
        AcceleratorMenuItem mntmCollectionStatistics = new AcceleratorMenuItem(sourceMenu, SWT.PUSH);
        mntmCollectionStatistics.setText("Collection S&tatistics");
        mntmCollectionStatistics.initialize();
        mntmCollectionStatistics.addSelectionListener(new ShowBrowserListener(this));
    }

    private void addClearCollectionItem(Menu sourceMenu, DisplayOptions displayOptions) {
        AcceleratorMenuItem mntmClearCollection = new AcceleratorMenuItem(sourceMenu, SWT.PUSH);
        mntmClearCollection.setText("C&lear " + TextUtils2.pluralize("Collection", !displayOptions.multiSelection));
        mntmClearCollection.initialize();
        ShortcutHints.applyShortcut(mntmClearCollection, Action2.MAIN_MENU_COLLECTION_CLEAR);
        mntmClearCollection.addSelectionListener(new ShowIndexesListener(this));
    }

    private void addDropCollectionItem(Menu sourceMenu, DisplayOptions displayOptions) {
        AcceleratorMenuItem mntmDropCollection = new AcceleratorMenuItem(sourceMenu, SWT.PUSH);
        mntmDropCollection.setText("D&rop " + TextUtils2.pluralize("Collection", !displayOptions.multiSelection));
        mntmDropCollection.initialize();
        ShortcutHints.applyShortcut(mntmDropCollection, Action2.MAIN_MENU_COLLECTION_DROP);
        mntmDropCollection.addSelectionListener(new ShowDocsListener(this));
    }

    private void addRenameCollectionItem(Menu sourceMenu) {
        AcceleratorMenuItem mntmRenameCollection = new AcceleratorMenuItem(sourceMenu, SWT.PUSH);
        mntmRenameCollection.setText("Rena&me Collection...");
        mntmRenameCollection.initialize();
        mntmRenameCollection.addSelectionListener(new ShowOptionsListener(this));
    }

    private void addOpenMapReduceItem(Menu sourceMenu) {
        if (!AppInfo.isFeatureVisible(Feature.MAP_REDUCE))
            return;
        AcceleratorMenuItem mntmOpenMapreduce = new AcceleratorMenuItem(sourceMenu, SWT.PUSH);
        mntmOpenMapreduce.setText("Open &Map-Reduce");
        ShortcutHints.applyShortcut(mntmOpenMapreduce, Action2.MAIN_MENU_COLLECTION_OPEN_MAP_REDUCE);
        mntmOpenMapreduce.setImage(IconLoader.load(IconName.MapReduceColor));
        mntmOpenMapreduce.addSelectionListener(new ToggleListener(this));
        // Same edition rule as addOpenSqlItem. Outside edition "B", a visible but unlicensed
        // feature stays enabled.
        if (edition.equals("B") && !AppInfo.hasFeature(Feature.MAP_REDUCE)) {
            mntmOpenMapreduce.setEnabled(false);
            mntmOpenMapreduce.setToolTipText("This tool is available from Studio 3T " + Feature.MAP_REDUCE.minimumEnablingEdition().displayString());
        }
    }

    private AcceleratorMenuItem addOpenAggregationEditorItem(Menu sourceMenu) {
        if (!AppInfo.isFeatureVisible(Feature.AGGREGATION_EDITOR))
            return null;
        AcceleratorMenuItem mntmOpenAggregationEditor = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmOpenAggregationEditor.setText("Open &Aggregation Editor");
        mntmOpenAggregationEditor.setImage(IconLoader.load(IconName.Aggregation));
        ShortcutHints.applyShortcut(mntmOpenAggregationEditor, Action2.MAIN_MENU_COLLECTION_OPEN_AGGREGATION_EDITOR);
        mntmOpenAggregationEditor.addSelectionListener(new ShowConsoleListener(this));
        // Same edition rule as addOpenSqlItem. Any caller that later changes the enabled state of
        // the returned item must keep this disabling in place.
        if (edition.equals("B") && !AppInfo.hasFeature(Feature.AGGREGATION_EDITOR)) {
            mntmOpenAggregationEditor.setEnabled(false);
            mntmOpenAggregationEditor.setToolTipText("This tool is available from Studio 3T " + Feature.AGGREGATION_EDITOR.minimumEnablingEdition().displayString());
        }
        return mntmOpenAggregationEditor;
    }

    private void addOpenCollectionWithPageSizeItem(Menu sourceMenu) {
        if (!AppInfo.isFeatureVisible(Feature.COLLECTION_TAB))
            return;
        AcceleratorMenuItem mntmOpenCollectionWithCustom = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmOpenCollectionWithCustom.initialize();
        mntmOpenCollectionWithCustom.setText("Open Collection With Custom &Page Size...");
        mntmOpenCollectionWithCustom.addSelectionListener(new ShowLogsListener(this));
        // Same edition rule, tied to COLLECTION_TAB, so this item and the collection tab item are
        // enabled or disabled together.
        if (edition.equals("B") && !AppInfo.hasFeature(Feature.COLLECTION_TAB)) {
            mntmOpenCollectionWithCustom.setEnabled(false);
            mntmOpenCollectionWithCustom.setToolTipText("This tool is available from Studio 3T " + Feature.COLLECTION_TAB.minimumEnablingEdition().displayString());
        }
    }

    private AcceleratorMenuItem addOpenCollectionTabItem(Menu sourceMenu) {
        if (!AppInfo.isFeatureVisible(Feature.COLLECTION_TAB))
            return null;
        AcceleratorMenuItem mntmOpenCollectionTab = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmOpenCollectionTab.setImage(IconLoader.load(IconName.Collection));
        mntmOpenCollectionTab.setText("&Open Collection Tab");
        ShortcutHints.applyShortcut(mntmOpenCollectionTab, Action2.MAIN_MENU_COLLECTION_OPEN_COLLECTION_TAB);
        mntmOpenCollectionTab.addSelectionListener(new OpenCollectionTabListener(this));
        // Same edition rule as addOpenSqlItem, tied to COLLECTION_TAB.
        if (edition.equals("B") && !AppInfo.hasFeature(Feature.COLLECTION_TAB)) {
            mntmOpenCollectionTab.setEnabled(false);
            mntmOpenCollectionTab.setToolTipText("This tool is available from Studio 3T " + Feature.COLLECTION_TAB.minimumEnablingEdition().displayString());
        }
        return mntmOpenCollectionTab;
    }

    /**
     * Returns null when GRIDFS_TAB is hidden, and callers must check for this.
     */
    private AcceleratorMenuItem addOpenGridFsViewItem(Menu sourceMenu) {
        if (!AppInfo.isFeatureVisible(Feature.GRIDFS_TAB))
            return null;
        AcceleratorMenuItem mntmOpenGridfsView = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmOpenGridfsView.setText("&Open GridFS View");
        mntmOpenGridfsView.initialize();
        mntmOpenGridfsView.addSelectionListener(new OpenGridFsViewListener(this) );
        return mntmOpenGridfsView;
    }

    private void addOpenViewWithPageSizeItem(Menu sourceMenu) {
        if (!AppInfo.isFeatureVisible(Feature.COLLECTION_TAB))
            return;
        AcceleratorMenuItem mntmOpenViewWithCustom = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmOpenViewWithCustom.initialize();
        mntmOpenViewWithCustom.setText("Open &View With Custom Page Size...");
        mntmOpenViewWithCustom.addSelectionListener(new OpenViewWithPageSizeListener(this));
    }

    /**
     * Returns null when COLLECTION_TAB is hidden, so views and collections share that visibility
     * flag.
     */
    private AcceleratorMenuItem addOpenViewTabItem(Menu sourceMenu) {
        if (!AppInfo.isFeatureVisible(Feature.COLLECTION_TAB))
            return null;
        AcceleratorMenuItem mntmOpenViewTab = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmOpenViewTab.setImage(IconLoader.load(IconName.Collection));
        mntmOpenViewTab.setText("&Open View Tab");
        // Bound to the same shortcut action as the collection tab item. Both items are also gated
        // by COLLECTION_TAB, so one key opens whichever kind of node is selected.
        ShortcutHints.applyShortcut(mntmOpenViewTab, Action2.MAIN_MENU_COLLECTION_OPEN_COLLECTION_TAB);
        mntmOpenViewTab.addSelectionListener(new OpenViewTabListener(this));
        return mntmOpenViewTab;
    }

    private void addCopyViewItem(Menu sourceMenu, DisplayOptions displayOptions) {
        if (!AppInfo.isFeatureVisible(Feature.COPY_CONNECTION_TREE_ITEMS))
            return;
        AcceleratorMenuItem mntmCopyView = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmCopyView.initialize();
        mntmCopyView.setText("&Copy " + TextUtils2.pluralize("View", !displayOptions.multiSelection));
        // Shares the collection copy shortcut action, so views and collections answer to the same
        // key.
        ShortcutHints.applyShortcut(mntmCopyView, Action2.MAIN_MENU_COLLECTION_COPY);
        mntmCopyView.addSelectionListener(new CopyViewListener(this));
    }

    /**
     * Gated by AGGREGATION_EDITOR rather than by a view-specific feature, so hiding the
     * aggregation editor also removes this item.
     */
    private void addEditViewItem(Menu sourceMenu) {
        if (!AppInfo.isFeatureVisible(Feature.AGGREGATION_EDITOR))
            return;
        AcceleratorMenuItem mntmEditView = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmEditView.initialize();
        mntmEditView.setText("&Edit View");
        mntmEditView.addSelectionListener(new EditViewListener(this));
    }

    private void addRenameViewItem(Menu sourceMenu) {
        AcceleratorMenuItem mntmRenameView = new AcceleratorMenuItem(sourceMenu, SWT.PUSH);
        mntmRenameView.setText("Rena&me View...");
        mntmRenameView.initialize();
        mntmRenameView.addSelectionListener(new RenameViewListener(this) );
    }

    private void addDropViewItem(Menu sourceMenu, DisplayOptions displayOptions) {
        AcceleratorMenuItem mntmDropView = new AcceleratorMenuItem(sourceMenu, SWT.PUSH);
        mntmDropView.setText("D&rop " + TextUtils2.pluralize("View", !displayOptions.multiSelection));
        mntmDropView.initialize();
        // Shares the collection drop shortcut action with addDropCollectionItem.
        ShortcutHints.applyShortcut(mntmDropView, Action2.MAIN_MENU_COLLECTION_DROP);
        mntmDropView.addSelectionListener(new DropViewListener(this));
    }

    private void addReschemaItem(Menu sourceMenu) {
        if (!AppInfo.isFeatureVisible(Feature.RESCHEMA))
            return;
        AcceleratorMenuItem mntmReschema = new AcceleratorMenuItem(sourceMenu, SWT.PUSH);
        mntmReschema.setText("Reschema...");
        mntmReschema.setImage(IconLoader.load(IconName.Reschema));
        mntmReschema.addSelectionListener(new ReschemaListener(this));
        // Same edition rule as addOpenSqlItem, tied to RESCHEMA.
        if (edition.equals("B") && !AppInfo.hasFeature(Feature.RESCHEMA)) {
            mntmReschema.setEnabled(false);
            mntmReschema.setToolTipText("This tool is available from Studio 3T " + Feature.RESCHEMA.minimumEnablingEdition().displayString());
        }
    }

    /**
     * object is the noun to inflect. For example, "Collection" with a single selection gives "Mask
     * " followed by its singular form.
     */
    private void addMaskItem(Menu sourceMenu, DisplayOptions displayOptions, String object) {
        if (!AppInfo.isFeatureVisible(Feature.DATA_MASKING))
            return;
        AcceleratorMenuItem mntmMaskCollection = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmMaskCollection.setText("Mask " + TextUtils2.pluralize(object, !displayOptions.multiSelection));
        mntmMaskCollection.setImage(IconLoader.load(IconName.DataMasking));
        mntmMaskCollection.addSelectionListener(new MaskListener(this));
        // Same edition rule as addOpenSqlItem, tied to DATA_MASKING.
        if (edition.equals("B") && !AppInfo.hasFeature(Feature.DATA_MASKING)) {
            mntmMaskCollection.setEnabled(false);
            mntmMaskCollection.setToolTipText("This tool is available from Studio 3T " + Feature.DATA_MASKING.minimumEnablingEdition().displayString());
        }
    }

    /**
     * Gated by COPY_CONNECTION_TREE_ITEMS, like every copy and paste item in this class.
     */
    private void addCopyBucketItem(Menu sourceMenu, DisplayOptions displayOptions) {
        if (!AppInfo.isFeatureVisible(Feature.COPY_CONNECTION_TREE_ITEMS))
            return;
        AcceleratorMenuItem mntmCopyBucket = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmCopyBucket.initialize();
        mntmCopyBucket.setText("&Copy " + TextUtils2.pluralize("Bucket", !displayOptions.multiSelection));
        ShortcutHints.applyShortcut(mntmCopyBucket, Action2.MAIN_MENU_GRIDFS_COPY);
        mntmCopyBucket.addSelectionListener(new CopyBucketListener(this));
    }

    /**
     * Gated by GRIDFS_BUCKET_MANAGEMENT, the same flag that shows the add-bucket item.
     */
    private void addDropBucketItem(Menu sourceMenu, DisplayOptions displayOptions) {
        if (!AppInfo.isFeatureVisible(Feature.GRIDFS_BUCKET_MANAGEMENT))
            return;
        AcceleratorMenuItem mntmDropBucket = new AcceleratorMenuItem(sourceMenu, SWT.PUSH);
        mntmDropBucket.setText("D&rop " + TextUtils2.pluralize("Bucket", !displayOptions.multiSelection));
        mntmDropBucket.initialize();
        ShortcutHints.applyShortcut(mntmDropBucket, Action2.MAIN_MENU_GRIDFS_DROP);
        mntmDropBucket.addSelectionListener(new DropBucketListener(this));
    }

    /**
     * Returns the item so the caller can adjust it after creation. The label comes entirely from
     * option.
     */
    private AcceleratorMenuItem addLabelledItem(Menu sourceMenu, String option) {
        AcceleratorMenuItem mntmDeleteFiles = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmDeleteFiles.setText(option);
        mntmDeleteFiles.initialize();
        mntmDeleteFiles.addSelectionListener(new LabelledItemListener(this));
        return mntmDeleteFiles;
    }
    
    private void addCopyCollectionNodeItem(Menu sourceMenu, DisplayOptions displayOptions) {
        if (!AppInfo.isFeatureVisible(Feature.COPY_CONNECTION_TREE_ITEMS))
            return;
        AcceleratorMenuItem mntmCopyCollection = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmCopyCollection.initialize();
        mntmCopyCollection.setText("&Copy " + TextUtils2.pluralize("Collection", !displayOptions.multiSelection));
        ShortcutHints.applyShortcut(mntmCopyCollection, Action2.MAIN_MENU_COLLECTION_COPY);
        mntmCopyCollection.addSelectionListener(new CopyCollectionNodeListener(this));
    }

    private void addAnalyzeSchemaItem(Menu sourceMenu) {
        if (!AppInfo.isFeatureVisible(Feature.SCHEMA_EXPLORER))
            return;
        AcceleratorMenuItem mntmAnalyzeSchema = new AcceleratorMenuItem(sourceMenu, SWT.PUSH);
        mntmAnalyzeSchema.setText("&Analyze Schema...");
        mntmAnalyzeSchema.setImage(IconLoader.load(IconName.SolriNia));
        mntmAnalyzeSchema.addSelectionListener(new AnalyzeSchemaListener(this));
        // Same edition rule as addOpenSqlItem, tied to SCHEMA_EXPLORER.
        if (edition.equals("B") && !AppInfo.hasFeature(Feature.SCHEMA_EXPLORER)) {
            mntmAnalyzeSchema.setEnabled(false);
            mntmAnalyzeSchema.setToolTipText("This tool is available from Studio 3T " + Feature.SCHEMA_EXPLORER.minimumEnablingEdition().displayString());
        }
    }

    /**
     * Typed as MenuItem rather than AcceleratorMenuItem. Returns null when IntelliShell is hidden.
     */
    private MenuItem addIntelliShellItem(Menu sourceMenu, String option) {
        if (!AppInfo.isFeatureVisible(Feature.INTELLISHELL))
            return null;
        MenuItem mntmShowAction = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmShowAction.setText(option);
        mntmShowAction.setImage(IconLoader.load(IconName.IntelliShell));
        ShortcutHints.applyShortcut(mntmShowAction, Action2.MAIN_MENU_FILE_OPEN_INTELLISHELL);
        mntmShowAction.addSelectionListener(new IntelliShellListener(this) );
        return mntmShowAction;
    }

    private void addValueSearchItem(Menu sourceMenu) {
        if (!AppInfo.isFeatureVisible(Feature.VALUE_SEARCH))
            return;
        AcceleratorMenuItem mntmValueSearch = new AcceleratorMenuItem(sourceMenu, SWT.PUSH);
        mntmValueSearch.setImage(IconLoader.load(IconName.Search));
        mntmValueSearch.setText("Search in...");
        ShortcutHints.applyShortcut(mntmValueSearch, Action2.MAIN_MENU_FILE_OPEN_VALUESEARCH);
        mntmValueSearch.addSelectionListener(new ValueSearchListener(this));
        // Same edition rule as addOpenSqlItem, tied to VALUE_SEARCH.
        if (edition.equals("B") && !AppInfo.hasFeature(Feature.VALUE_SEARCH)) {
            mntmValueSearch.setEnabled(false);
            mntmValueSearch.setToolTipText("This tool is available from Studio 3T " + Feature.VALUE_SEARCH.minimumEnablingEdition().displayString());
        }
    }
    
    /**
     * No feature gate and no enabled flag, so this item is always present and enabled.
     */
    private void addAddDatabaseItem(Menu sourceMenu) {
        AcceleratorMenuItem mntmAddDatabase = new AcceleratorMenuItem(sourceMenu, SWT.PUSH);
        mntmAddDatabase.setText("&Add Database...");
        mntmAddDatabase.initialize();
        mntmAddDatabase.addSelectionListener(new AddDatabaseListener(this));
    }
}
