package app.eldanex.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.eldanex.gui.aggregation.AggregationComposite;
import t3.eldanex.gui.editors.EditorComposite;
import t3.eldanex.gui.panels.ConnectionPanel;
import t3.utils.AppInfo;
import t3.utils.Feature;
import t3.utils.FeatureFlags;
import t3.utils.TextUtils2;
import t3.utils.settings.AppSettings;
import t3.utils.settings.SettingKey;
import t3.utils.shortcuts.Action2;
import t3.utils.shortcuts.ShortcutHints;
import t3.utils.state.CopyOperation;
import app.utils.connman.Connection3;
import t3.utils.docking.Images;
import t3.utils.gui.AcceleratorMenuItem;
import t3.utils.opentree.folders.BucketsFolder;
import t3.utils.opentree.folders.CollectionsFolder;
import t3.utils.opentree.folders.ViewsFolder;
import t3.utils.opentree.folders.UsersNode;
import t3.utils.opentree.folders.FunctionsFolder;
import t3.utils.opentree.BaseTreeView;
import t3.utils.opentree.GridFsBucketNode;
import t3.utils.opentree.ConnectionNode;
import t3.utils.opentree.DataSourceNode;
import t3.utils.opentree.DatabaseNode;
import t3.utils.opentree.ReplicaMemberNode;
import t3.utils.opentree.FunctionItem;
import t3.utils.opentree.IndexGroupNode;
import t3.utils.opentree.IndexNode;
import t3.utils.opentree.NamedItem;
import t3.utils.opentree.RoleItem;
import t3.utils.opentree.UserItem;

/**
 * Tree of connections and their contents. It rebuilds its context menu from the current selection
 * and keeps the registered data and editor panels in step with the open connections.
 */
public final class ConnectionTree extends BaseTreeView implements CopyOperation {
  final AppWindow appWindow;
  /**
   * Read once, when the tree is created, so a later change to this setting is not seen by menus
   * built afterwards.
   */
  private final String edition = AppSettings.getInstance().get(SettingKey.GlobalToolbar);
  /**
   * LinkedHashSets keep registration order for the loops below and ignore a panel that is
   * registered twice.
   */
  private Set dataPanels = new LinkedHashSet();
  private Set editorPanels = new LinkedHashSet();
  /**
   * dispatchChange casts every entry to ConnectionPanel, so only ConnectionPanels may be stored
   * here.
   */
  private Set changeListeners = new LinkedHashSet();

  private void addRefreshItem(Menu menu) {
    AcceleratorMenuItem refreshItem =
        new AcceleratorMenuItem(menu, 0);
    refreshItem.setText("Refres&h Selected Item");
    refreshItem.initialize();
    ShortcutHints.applyShortcut(refreshItem, 
        Action2.CONNECTION_TREE_REFRESH_SELECTED_ITEM);

    refreshItem.addSelectionListener(new RefreshSelectedItemListener(this));
  }

  private void addCopyCollectionsItem(Menu menu) {
    // When the feature is unavailable the item is left out entirely rather than shown disabled.
    // The other copy items below follow the same rule.
    if (!AppInfo.hasFeature(Feature.COPY_CONNECTION_TREE_ITEMS)) return;
    final AcceleratorMenuItem copyAllCollectionsItem =
        new AcceleratorMenuItem(menu, 0);
    copyAllCollectionsItem.initialize();
    copyAllCollectionsItem.setText("&Copy Collections");

    // Copy Collections and Copy Views share this shortcut hint.
    ShortcutHints.applyShortcut(copyAllCollectionsItem, 
        Action2.MAIN_MENU_COLLECTION_COPY);

    copyAllCollectionsItem.addSelectionListener(new CopyCollectionsListener(this));
  }

  private void addTextItem(Menu menu, String text, boolean alwaysInUse) {
    final AcceleratorMenuItem copyAllCollectionsItem =
        new AcceleratorMenuItem(menu, 8);
    copyAllCollectionsItem.setText(text);
    copyAllCollectionsItem.initialize();
    // The caller decides whether this item can be clicked. With false it is shown greyed out.
    copyAllCollectionsItem.setEnabled(alwaysInUse);

    copyAllCollectionsItem.addSelectionListener(new TextItemListener(this));
  }

  private void addCopyDatabaseItem(Menu menu, DisplayOptions displayOptions) {
    if (!AppInfo.hasFeature(Feature.COPY_CONNECTION_TREE_ITEMS)) return;
    final AcceleratorMenuItem copyAllCollectionsItem =
        new AcceleratorMenuItem(menu, 0);
    copyAllCollectionsItem.initialize();
    copyAllCollectionsItem.setText("Copy " + 
        TextUtils2.pluralize("Database", !displayOptions.multipleSelected));

    ShortcutHints.applyShortcut(copyAllCollectionsItem, 
        Action2.MAIN_MENU_DATABASE_COPY_DATABASES);

    // The item is still added when copying is disabled, but greyed out, so the user can see the
    // action exists.
    copyAllCollectionsItem.setEnabled(!displayOptions.copyDisabled);
    copyAllCollectionsItem.addSelectionListener(new CopyDatabasesListener(this));
  }

  private void addCopyAllCollectionsItem(Menu menu, DisplayOptions displayOptions) {
    if (!AppInfo.hasFeature(Feature.COPY_CONNECTION_TREE_ITEMS)) return;
    final AcceleratorMenuItem copyAllCollectionsItem =
        new AcceleratorMenuItem(menu, 0);
    copyAllCollectionsItem.initialize();
    copyAllCollectionsItem.setText("&Copy All Collections/Views/Buckets");

    copyAllCollectionsItem.setEnabled(!displayOptions.copyDisabled);
    copyAllCollectionsItem.addSelectionListener(new CopyAllCollectionsListener(this));
  }

  private void addCopyViewsItem(Menu menu) {
    if (!AppInfo.hasFeature(Feature.COPY_CONNECTION_TREE_ITEMS)) return;
    final AcceleratorMenuItem copyViewsItem =
        new AcceleratorMenuItem(menu, 0);
    copyViewsItem.initialize();
    copyViewsItem.setText("&Copy Views");

    ShortcutHints.applyShortcut(copyViewsItem, 
        Action2.MAIN_MENU_COLLECTION_COPY);

    copyViewsItem.addSelectionListener(new CopyViewsListener(this));
  }

  private void addCopyBucketItem(Menu menu) {
    if (!AppInfo.hasFeature(Feature.COPY_CONNECTION_TREE_ITEMS)) return;

    final AcceleratorMenuItem copyItem =
        new AcceleratorMenuItem(menu, 0);
    copyItem.initialize();
    copyItem.setText("&Copy Bucket(s)");

    ShortcutHints.applyShortcut(copyItem, 
        Action2.MAIN_MENU_GRIDFS_COPY);

    copyItem.addSelectionListener(new CopyBucketsListener(this));
  }

  private void addAddBucketItem(Menu menu) {
    // Gated on bucket management rather than on the copy feature used by the other bucket item.
    if (!AppInfo.hasFeature(Feature.GRIDFS_BUCKET_MANAGEMENT)) return;

    final AcceleratorMenuItem addBucketItem =
        new AcceleratorMenuItem(menu, 8);
    addBucketItem.setText("&Add Bucket...");
    addBucketItem.initialize();

    addBucketItem.addSelectionListener(new AddBucketListener(this));
  }

  private void addDropIndexItem(Menu menu, DisplayOptions displayOptions) {
    final AcceleratorMenuItem dropIndexItem =
        new AcceleratorMenuItem(menu, 8);
    dropIndexItem.setText("&Drop " + (displayOptions.multipleSelected
        ? "Indexes"
        : "Index"));

    ShortcutHints.applyShortcut(dropIndexItem, 
        Action2.MAIN_MENU_INDEX_DROP);

    dropIndexItem.initialize();
    dropIndexItem.addSelectionListener(new DropIndexesListener(this));
  }

  private void addHideIndexItem(Menu menu, DisplayOptions displayOptions) {
    final AcceleratorMenuItem hideIndexItem =
        new AcceleratorMenuItem(menu, 8);
    // The label reflects the index's current state, and the listener receives the same display
    // options that were used to build the label.
    if (displayOptions.indexVisible) {
      hideIndexItem.setText("&Hide Index");
    } else {
      hideIndexItem.setText("&Unhide Index");
    }
    hideIndexItem.initialize();
    hideIndexItem.addSelectionListener(new ToggleIndexHiddenListener(this, displayOptions));
  }

  private AcceleratorMenuItem addEditIndexItem(Menu menu) {
    final AcceleratorMenuItem editIndexItem = 
        new AcceleratorMenuItem(menu, 8);
    editIndexItem.setText("&Edit Index");
    editIndexItem.initialize();

    ShortcutHints.applyShortcut(editIndexItem, 
        Action2.MAIN_MENU_INDEX_EDIT);

    editIndexItem.addSelectionListener(new EditIndexListener(this));
    // The item is returned so the caller can adjust it further, for example its enabled state.
    return editIndexItem;
  }

  private AcceleratorMenuItem addCustomItem(Menu menu, String text) {
    final AcceleratorMenuItem item = 
        new AcceleratorMenuItem(menu, 8);
    item.setText(text);
    item.initialize();
    item.addSelectionListener(new CustomItemListener(this));
    return item;
  }

  private void addCopyIndexItem(Menu menu, DisplayOptions displayOptions) {
    if (!AppInfo.hasFeature(Feature.COPY_CONNECTION_TREE_ITEMS)) return;
    final AcceleratorMenuItem copyIndexItem =
        new AcceleratorMenuItem(menu, 0);
    copyIndexItem.initialize();
    copyIndexItem.setText("Copy " + (displayOptions.multipleSelected
        ? "&Indexes"
        : "&Index"));

    ShortcutHints.applyShortcut(copyIndexItem, 
        Action2.MAIN_MENU_INDEX_COPY);

    copyIndexItem.addSelectionListener(new CopyIndexesListener(this));
  }

  private void addOpenDirectConnectionItem(Menu menu) {
    final AcceleratorMenuItem openConnectionItem =
        new AcceleratorMenuItem(menu, 8);
    openConnectionItem.setText("Open Direct Connection");
    openConnectionItem.initialize();
    openConnectionItem.addSelectionListener(new OpenDirectConnectionListener(this));
  }

  private void addAddStoredFunctionItem(Menu menu) {
    final AcceleratorMenuItem addFunctionItem =
        new AcceleratorMenuItem(menu, 8);
    addFunctionItem.setText("&Add Stored Function");
    addFunctionItem.initialize();

    addFunctionItem.addSelectionListener(
        SelectionListener.widgetSelectedAdapter(selectionEvent ->
            refreshSelectedDetails()
        )
    );
  }

  private void addRemoveFunctionItem(Menu menu, DisplayOptions displayOptions) {
    final AcceleratorMenuItem removeFunctionItem =
        new AcceleratorMenuItem(menu, 8);
    removeFunctionItem.setText("&Remove " +
        TextUtils2.pluralize("Function",
            !displayOptions.multipleSelected) + "...");
    removeFunctionItem.initialize();

    removeFunctionItem.addSelectionListener(
        SelectionListener.widgetSelectedAdapter(selectionEvent ->
            removeFunctions()
        )
    );
  }

  private void addRenameFunctionItem(Menu menu) {
    final AcceleratorMenuItem renameFunctionItem =
        new AcceleratorMenuItem(menu, 8);
    renameFunctionItem.setText("Re&name Function");
    renameFunctionItem.initialize();

    renameFunctionItem.addSelectionListener(
        SelectionListener.widgetSelectedAdapter(selectionEvent ->
            renameFunction()
        )
    );
  }

  private AcceleratorMenuItem addEditFunctionItem(Menu menu, DisplayOptions displayOptions) {
    final AcceleratorMenuItem editFunctionItem =
        new AcceleratorMenuItem(menu, 8);
    editFunctionItem.setText("&Edit " +
        TextUtils2.pluralize("Function",
            !displayOptions.multipleSelected));
    editFunctionItem.initialize();

    editFunctionItem.addSelectionListener(
        SelectionListener.widgetSelectedAdapter(selectionEvent ->
            passSelectedNames()
        )
    );
    return editFunctionItem;
  }

  private void addAddUserItem(Menu menu) {
    final AcceleratorMenuItem addUserItem =
        new AcceleratorMenuItem(menu, 8);
    addUserItem.setText("&Add User...");
    addUserItem.initialize();

    addUserItem.addSelectionListener(
        SelectionListener.widgetSelectedAdapter(selectionEvent ->
            addUser()
        )
    );
  }

  private void addDropUserItem(Menu menu, DisplayOptions displayOptions) {
    final AcceleratorMenuItem dropUserItem =
        new AcceleratorMenuItem(menu, 8);
    dropUserItem.setText("&Drop " +
        TextUtils2.pluralize("User", !displayOptions.multipleSelected) + "...");
    dropUserItem.initialize();

    dropUserItem.addSelectionListener(
        SelectionListener.widgetSelectedAdapter(selectionEvent ->
            dropUsers()
        )
    );
  }

  private void addEditUserItem(Menu menu) {
    final AcceleratorMenuItem editUserItem =
        new AcceleratorMenuItem(menu, 8);
    editUserItem.setText("&Edit User...");
    editUserItem.initialize();

    editUserItem.addSelectionListener(
        SelectionListener.widgetSelectedAdapter(selectionEvent ->
            editUser()
        )
    );
  }

  private AcceleratorMenuItem addShowUsersItem(Menu menu, DisplayOptions displayOptions) {
    final AcceleratorMenuItem openSelectedUsersItem =
        new AcceleratorMenuItem(menu, 8);
    openSelectedUsersItem.initialize();
    openSelectedUsersItem.setText("Show &" 
        + TextUtils2.pluralize("User", !displayOptions.multipleSelected));

    openSelectedUsersItem.addSelectionListener(
        SelectionListener.widgetSelectedAdapter(selectionEvent ->
            openSelected()
        )
    );
    return openSelectedUsersItem;
  }

  private void addAddRoleItem(Menu menu) {
    final AcceleratorMenuItem addRoleItem =
        new AcceleratorMenuItem(menu, 8);
    addRoleItem.setText("&Add Role...");
    addRoleItem.initialize();

    addRoleItem.addSelectionListener(
        SelectionListener.widgetSelectedAdapter(selectionEvent ->
            addRole()
        )
    );
  }

  private void addRemoveRoleItem(Menu menu, DisplayOptions displayOptions) {
    final AcceleratorMenuItem removeRolesItem =
        new AcceleratorMenuItem(menu, 8);
    removeRolesItem.setText("&Remove " +
        TextUtils2.pluralize("Role", !displayOptions.multipleSelected) + "...");
    removeRolesItem.initialize();

    removeRolesItem.addSelectionListener(
        SelectionListener.widgetSelectedAdapter(selectionEvent ->
            removeRoles()
        )
    );
  }

  private void addEditRoleItem(Menu menu) {
    final AcceleratorMenuItem editRoleItem =
        new AcceleratorMenuItem(menu, 8);
    editRoleItem.setText("&Edit/View Role...");
    editRoleItem.initialize();

    editRoleItem.addSelectionListener(
        SelectionListener.widgetSelectedAdapter(selectionEvent ->
            editRole()
        )
    );
  }

  private AcceleratorMenuItem addShowRolesItem(Menu menu, DisplayOptions displayOptions) {
    final AcceleratorMenuItem openSelectedRolesItem =
        new AcceleratorMenuItem(menu, 8);
    openSelectedRolesItem.initialize();
    openSelectedRolesItem.setText("Show &" 
        + TextUtils2.pluralize("Role", !displayOptions.multipleSelected));

    openSelectedRolesItem.addSelectionListener(
        SelectionListener.widgetSelectedAdapter(selectionEvent ->
            openSelected()
        )
    );
    return openSelectedRolesItem;
  }

  private void addSqlMigrationMenu(Menu menu, 
      DisplayOptions displayOptions, boolean separator, boolean separatorAfter) {
    // Nothing, including either separator, is added unless at least one migration direction is
    // enabled and the feature is available.
    if (!(
          displayOptions.sqlToMongoEnabled
          ||
          displayOptions.mongoToSqlEnabled
         )) return;
    if (!AppInfo.hasFeature(Feature.SQL_MIGRATION)) return;

    if (separator) new MenuItem(menu, 2);
    final AcceleratorMenuItem sqlMigration =
        new AcceleratorMenuItem(menu, 64);
    sqlMigration.initialize();
    sqlMigration.setText("&SQL Migration");
    // In edition "B" without the feature, the item stays visible but disabled, with a tooltip
    // naming the minimum edition. The submenu is still built underneath it.
    if (edition.equals("B") &&
        !AppInfo.hasFeature(Feature.SQL_MIGRATION)) {
      sqlMigration.setEnabled(false);
      sqlMigration.setToolTipText("This tool is available from Studio 3T " + 
          Feature.SQL_MIGRATION.minimumEnablingEdition().displayString());
    }

    final Menu submenu = new Menu(menu);
    sqlMigration.setMenu(submenu);

    final AcceleratorMenuItem sqlToMongoMigration =
        new AcceleratorMenuItem(submenu, 0);
    sqlToMongoMigration.initialize();
    sqlToMongoMigration.setText("SQL \u2192 MongoDB Migration");

    sqlToMongoMigration.addSelectionListener(new SqlToMongoMigrationListener(this));
    // Each direction is enabled on its own, so one of the two can appear greyed out.
    sqlToMongoMigration.setEnabled(displayOptions.sqlToMongoEnabled);

    final AcceleratorMenuItem mongoToSqlMigration =
        new AcceleratorMenuItem(submenu, 0);
    mongoToSqlMigration.initialize();
    mongoToSqlMigration.setText(
        "MongoDB \u2192 SQL Migration");

    mongoToSqlMigration.addSelectionListener(new MongoToSqlMigrationListener(this));

    mongoToSqlMigration.setEnabled(displayOptions.mongoToSqlEnabled);
    // The trailing separator only appears when the migration menu was actually added.
    if (separatorAfter) new MenuItem(menu, 2);
  }

  private void addItemActionsMenu(Menu menu, 
      DisplayOptions displayOptions, boolean separator, boolean separatorAfter) {
    final Object selectedElement = getSingleSelected();

    if (selectedElement instanceof DataSourceNode) {
      final DataSourceNode mongoNode = (DataSourceNode) selectedElement;

      final Connection3 connectionView = mongoNode.getConnection();

      // With no connection, or a closed one, nothing is added, not even the separators, so the
      // caller's layout stays unchanged.
      if ((connectionView == null) || connectionView.isClosed()) return;

      if (separator) new MenuItem(menu, 2);

      if (FeatureFlags.STARRED_ITEMS.isEnabled()) {
        final AcceleratorMenuItem starredItem =
            new AcceleratorMenuItem(menu, 8);
        // isStarred may return null, and a null counts as not starred.
        starredItem.setText(mongoNode.isStarred() != null && mongoNode.isStarred() ?
            "Remove from Starred" : "Add to Starred");
        starredItem.initialize();

        starredItem.addSelectionListener(new ToggleStarredListener(this, mongoNode));
      }

      final AcceleratorMenuItem aliasesAndNotes =
          new AcceleratorMenuItem(menu, 64);
      aliasesAndNotes.initialize();
      aliasesAndNotes.setText("Aliases / Notes");

      final Menu submenu = new Menu(menu);
      aliasesAndNotes.setMenu(submenu);

      // Aliases are never offered on connection nodes, only on items inside a connection.
      if (FeatureFlags.ITEM_ALIASES.isEnabled() &&
          !(selectedElement instanceof ConnectionNode) &&
          AppInfo.hasFeature(Feature.ITEM_ALIAS)) {
        final AcceleratorMenuItem changeAlias =
            new AcceleratorMenuItem(submenu, 8);
        changeAlias.setText(mongoNode.getAlias() == null
            ? "Add Alias"
            : "Edit Alias");
        changeAlias.initialize();

        changeAlias.addSelectionListener(new EditAliasListener(this, mongoNode));

        // Remove and Copy only make sense once an alias exists, so they appear only then.
        if (mongoNode.getAlias() != null) {
          final AcceleratorMenuItem removeAliasItem =
              new AcceleratorMenuItem(submenu, 8);
          removeAliasItem.setText("Remove Alias");
          removeAliasItem.initialize();

          removeAliasItem.addSelectionListener(
              new RemoveAliasListener(this));

          addRunnableItem(submenu, "Copy Alias", this::copyAlias);
        }
      }

      if (FeatureFlags.ITEM_ANNOTATIONS.isEnabled() 
          &&
          !(selectedElement instanceof ConnectionNode) 
          && AppInfo.hasFeature(Feature.ITEM_ANNOTATIONS)) {
        final AcceleratorMenuItem changeNotes =
            new AcceleratorMenuItem(submenu, 8);
        changeNotes.setText(mongoNode.getNote() == null
            ? "Add Note"
            : "Edit Note");
        changeNotes.initialize();

        changeNotes.addSelectionListener(new EditNoteListener(this, mongoNode));

        // Remove and Copy are shown only when a note is already set.
        if (mongoNode.getNote() != null) {
          final AcceleratorMenuItem removeNoteItem =
              new AcceleratorMenuItem(submenu, 8);
          removeNoteItem.setText("Remove Note");
          removeNoteItem.initialize();

          removeNoteItem.addSelectionListener(
              new RemoveNoteListener(this));

          addRunnableItem(submenu, "Copy Note", this::copyAnnotations);
        }
      }

      if (FeatureFlags.ITEM_LABELS.isEnabled()) {
        final AcceleratorMenuItem addLabels =
            new AcceleratorMenuItem(submenu, 8);
        addLabels.setText("Add Labels");
        addLabels.initialize();

        addLabels.addSelectionListener(new AddLabelsListener(this));
      }

      // Every entry in the submenu depends on a flag or a feature. If none applied, the cascade
      // item is removed so that no empty "Aliases / Notes" submenu is shown.
      if (submenu.getItemCount() == 0) aliasesAndNotes.dispose();

      if (separatorAfter) new MenuItem(menu, 2);
    }
  }

  @Override
  protected void populateMenu(Menu parent) {
    // The menu is rebuilt from scratch each time it is populated. Without disposing the old items
    // first, every opening would append another full set.
    for (MenuItem menuItem : parent.getItems())
      menuItem.dispose();
    Object[] objects = getSelectedData();

    if ((objects != null) && (objects.length != 0)) {
      // The menu is chosen by the first selected node alone, and the first matching branch wins,
      // so a subtype has to be tested before any type it extends or it gets the wrong menu. The
      // cast assumes the first selected object is a DataSourceNode.
      var firstNode = (DataSourceNode) objects[0];
      if (firstNode instanceof t3.utils.opentree.ViewNode) {
        addFunctionMenuItems(parent);
      } else if (firstNode instanceof t3.utils.opentree.CollectionNode) {
        addCollectionMenuItems(parent);
      } else if (firstNode instanceof DatabaseNode) {
        addCommonMenuItems(parent);
      } else if (firstNode instanceof ConnectionNode) {
        fillDatabaseMenu(parent);
      } else if (firstNode instanceof t3.utils.opentree.ViewSource) {
        addViewMenuItems(parent);
      } else if (firstNode instanceof IndexGroupNode) {
        fillIndexMenu(parent);
      } else if (firstNode instanceof IndexNode) {
        fillDocumentMenu(parent);
      } else if (firstNode instanceof ReplicaMemberNode) {
        fillFunctionMenu(parent);
      } else if (firstNode instanceof t3.utils.opentree.folders.SystemCollectionsFolder) {
        fillSimpleMenu(parent);
      } else if (firstNode instanceof CollectionsFolder) {
        fillCollectionMenu(parent);
      } else if (firstNode instanceof ViewsFolder) {
        fillViewMenu(parent);
      } else if (firstNode instanceof BucketsFolder) {
        fillBucketMenu(parent);
      } else if (firstNode instanceof GridFsBucketNode) {
        addBucketMenuItems(parent);
      } else if (firstNode instanceof FunctionsFolder) {
        fillStoredFunctionMenu(parent);
      } else if (firstNode instanceof FunctionItem) {
        fillUserMenu(parent);
      } else if (firstNode instanceof UsersNode) {
        fillObjectMenu(parent);
      } else if (firstNode instanceof UserItem) {
        fillSetMenu(parent);
      } else if (firstNode instanceof t3.utils.opentree.folders.GroupNode) {
        fillRoleMenu(parent);
      } else if (firstNode instanceof RoleItem) {
        fillPrivilegeMenu(parent);
      } else if (firstNode instanceof t3.utils.opentree.CollectionHistoryNode collectionHistory) {
        final AcceleratorMenuItem openCollectionHistory =
            new AcceleratorMenuItem(parent, 0);
        openCollectionHistory.setText("Open Collection History");
        openCollectionHistory.initialize();

        openCollectionHistory.addSelectionListener(
            new OpenCollectionHistoryListener(this, collectionHistory));
      }
    } else {
      addConnectMenuItem(parent);
    }

    var allConnectionViews = getAllConnections();

    // These are the distinct connections behind the selection. Folder nodes are skipped, and
    // several nodes on one connection collapse into one entry, so picking two collections of the
    // same server still counts as a single connection.
    var selectedConnectionViews =
        Arrays.stream(objects)
        .filter(it -> it instanceof DataSourceNode)
        .map(DataSourceNode.class::cast)
        .filter(node -> !(node instanceof ReplicaMemberNode))
        .map(DataSourceNode::getConnection)
        .collect(Collectors.toSet());

    AcceleratorMenuItem refreshAll =
        new AcceleratorMenuItem(parent, 0);
    refreshAll.setText("&Refresh All");
    refreshAll.initialize();
    refreshAll.setEnabled(!allConnectionViews.isEmpty());
    ShortcutHints.applyShortcut(refreshAll, Action2.CONNECTION_TREE_REFRESH_ALL);
    refreshAll.addSelectionListener(new RefreshAllListener(this));

    if ((AppInfo.hasFeature(Feature.CONNECTION_COLORING)) && (!selectedConnectionViews.isEmpty())) {
      Images.colorPicker(parent,
          t -> {
            // Availability is checked again when the colour is picked, against the shell, because
            // the menu may have been built well before the click.
            if (!AppInfo.checkFeature(parent.getShell(), 
                Feature.CONNECTION_COLORING)) return;
            // This colours every object captured when the menu was built, and each one is cast to
            // DataSourceNode.
            for (Object obj : objects)
              ((DataSourceNode) obj).setColor(t);
            // After a colour change the tree, the panels and the tabs are all redrawn so that
            // every view shows the new colour.
            ConnectionTree.this.treeViewer.refresh();
            ConnectionTree.this.appWindow.clearPanels();
            ConnectionTree.this.appWindow.refreshTabsFromModel();
          },
          () -> {
            Color selectedColor = null;
            // A current colour is only shown for a single selection. With several nodes, or with
            // an uncoloured node, the tree's foreground is used instead.
            if (objects.length == 1) {
              selectedColor =
                  ((DataSourceNode) getSelectedData()[0]).getColor();
            }
            if (selectedColor == null) {
              selectedColor = tree.getForeground();
            }
            return selectedColor;
          });
    }

    // With SWT, style 2 on a plain MenuItem is SWT.SEPARATOR. This one always splits the
    // navigation items from the disconnect group.
    new MenuItem(parent, 2);

    AcceleratorMenuItem disconnect =
        new AcceleratorMenuItem(parent, 0);
    // Exactly one distinct connection reads "Disconnect", even when several nodes under it are
    // selected.
    disconnect.setText(
        selectedConnectionViews.size() == 1 ? "Disconnect" : "Disconnect Selected");
    disconnect.initialize();
    disconnect.setEnabled(!selectedConnectionViews.isEmpty());
    ShortcutHints.applyShortcut(disconnect, 
        Action2.CONNECTION_TREE_DISCONNECT);
    disconnect.addSelectionListener(new DisconnectSelectedListener(this));

    AcceleratorMenuItem disconnectOthers =
        new AcceleratorMenuItem(parent, 0);
    disconnectOthers.setText("Disconnect Others");
    disconnectOthers.initialize();
    // Enabled only when some connections are selected and at least one open connection is not. For
    // example, 2 selected out of 3 open enables it, while 3 out of 3 does not.
    disconnectOthers.setEnabled((selectedConnectionViews.size() > 0) &&
                                (selectedConnectionViews.size() < allConnectionViews.size()));
    disconnectOthers.addSelectionListener(
        new DisconnectOthersListener(this,
            allConnectionViews,
            selectedConnectionViews
        )
    );

    AcceleratorMenuItem disconnectAll =
        new AcceleratorMenuItem(parent, 0);
    disconnectAll.setText("Disconnect All");
    disconnectAll.initialize();
    disconnectAll.setEnabled((!allConnectionViews.isEmpty()));
    disconnectAll.addSelectionListener(new DisconnectAllListener(this, allConnectionViews));
  }

  /**
   * The items are refreshed for the current selection before the panels receive the updated list
   * of connections.
   */
  final void refreshMenuItems() {
    refreshItems(getSelectedData());
    updatePanels();
  }

  private void updatePanels() {
    // Every panel gets the full list of connections, not just the ones related to it.
    for (ConnectionPanel panel : (Set<ConnectionPanel>) this.dataPanels) {
      panel.updateConnections(getAllConnections());
    }

    for (ConnectionPanel panel : (Set<ConnectionPanel>) this.editorPanels) {
      panel.updateConnections(getAllConnections());
    }
  }

  public void refreshPanels() {
    updatePanels();
  }

  public void disposePanelsFor(Connection3 connectionView, String itemFullName) {
    // panels that answer -1 for the item get their tab closed
    final List panelsToBeDisposed = new ArrayList();

    // Panels are collected first and disposed afterwards, so no tab is closed while the panel sets
    // are being iterated.
    for (ConnectionPanel panel : (Set<ConnectionPanel>) this.dataPanels) {
      if (panel.checkItemRemoved(connectionView, itemFullName) == -1) {
        panelsToBeDisposed.add(panel);
      }
    }

    for (ConnectionPanel panel : (Set<ConnectionPanel>) this.editorPanels) {
      if (panel.checkItemRemoved(connectionView, itemFullName) == -1) {
        panelsToBeDisposed.add(panel);
      }
    }

    for (ConnectionPanel panel : (List<ConnectionPanel>) panelsToBeDisposed) {
      // Only aggregation and editor panels have a tab to close. Any other panel that answers -1 is
      // left open.
      if (panel instanceof AggregationComposite) {
        ((AggregationComposite) panel).getTabItem().dispose();
      } else if (panel instanceof EditorComposite) {
        ((EditorComposite) panel).getTabItem().dispose();
      }
    }
  }

  public void dispatchChange(Connection3 connectionView, DatabaseNode databaseSource,
      NamedItem collectionSource, String functionName) {
    // Listeners are notified in registration order. A listener that is not a ConnectionPanel fails
    // the cast here.
    changeListeners.forEach((Consumer<ConnectionPanel>) t -> t.itemChanged(
        connectionView, databaseSource, collectionSource, functionName));
  }
}
