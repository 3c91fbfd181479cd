package t3.eldanex.gui;

import com.google.common.base.Strings;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.aggregation.AggregationComposite;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingTab;
import t3.eldanex.gui.editor.query.panel.QueryPanelTab;
import t3.eldanex.gui.index.IndexManagerView;
import t3.eldanex.gui.resources.Sidebar;
import t3.eldanex.gui.users.UsersView;
import t3.eldanex.gui.validator.ValidatorEditor;
import t3.eldanex.gui.validator.ValidatorInfo;
import t3.eldanex.mongodb.app.AppController;
import t3.utils.AppInfo;
import t3.utils.Feature;
import t3.utils.analytics.ActivityLogger;
import app.utils.connman.Connection3;
import app.utils.connman.ViewDefinition;
import app.utils.connman.ServerVersion;
import t3.utils.docking.WidgetUtils;
import t3.utils.ao.tabs.ConnectionBoundEditor;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.ao.tabs.DockTabFolder;
import t3.utils.ao.tabs.PrimaryTabComposite;
import t3.utils.ao.tabs.TabContent;
import t3.utils.ao.tabs.TabManager;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.dialogs.VersionPickerDialog;
import t3.utils.opentree.IndexGroupNode;
import t3.utils.opentree.CollectionNode;
import t3.utils.opentree.DatabaseNode;
import t3.utils.opentree.IndexNode;
import t3.utils.opentree.UserItem;
import t3.utils.opentree.ViewSource;
import t3.utils.opentree.folders.UsersNode;
import t3.utils.settings.AppSettings;
import t3.utils.window.WindowCallbacks;

/**
 * Handles window actions and enable/disable status for main window components
 */

public final class AppWindow implements WindowCallbacks {
   
   final Shell parentShell;

   private AppController actionHandler;
   
   Sidebar navigator;
   private PrimaryTabComposite tabHost;

   /**
    * When set, the active editor tab is not used to pick the connection,
    * database and collection for newly opened tabs.
    */
   private boolean ignoreActiveEditor;

   /**
    * Each apply method keeps the same order: set the menu permissions, update the main-window
    * actions when the shell is the main one, then refresh the window state.
    */
   public
   void applyDefault(Shell shell) {
      getMenuBuilder(shell).applyPermissions(new ComponentOptions().enableOption15());
      if (isMainShell(shell)) {
         updateMainWindowActions();
      }
      refreshWindowState(shell, true);
   }

   public
   void applyEmpty(Shell shell) {
      getMenuBuilder(shell).applyPermissions(new ComponentOptions());
      if (isMainShell(shell)) {
         updateMainWindowActions();
      }
      refreshWindowState(shell, true);
   }

   public
   void applyWithFlags(Shell shell, boolean flag) {
      MainMenuBuilder menu = getMenuBuilder(shell);
      ComponentOptions options = new ComponentOptions()
	      .enableOption08()
	      .enableOption09();
      // Option 14 is added only when flag is true. Options 08 and 09 are always set.
      if (flag)
	 options.enableOption14();
      
      menu.applyPermissions(options);
      if (isMainShell(shell)) {
         updateMainWindowActions();
      }
      refreshWindowState(shell, true);
   }

   private
   void applyBasic(Shell shell) {
      getMenuBuilder(shell).applyPermissions(new ComponentOptions().enableOption03());
      if (isMainShell(shell)) {
         updateMainWindowActions();
      }
      refreshWindowState(shell, true);
   }

   public void applyExpandAll(Shell shell) {
      getMenuBuilder(shell).applyPermissions(new ComponentOptions().enableOption01().enableOption03());
      if (isMainShell(shell)) {
         updateMainWindowActions();
      }
      refreshWindowState(shell, true);
   }

   public void applyExpandAllAlt(Shell shell2) {
      getMenuBuilder(shell2).applyPermissions(new ComponentOptions().enableOption01().enableOption03());
      if (isMainShell(shell2)) {
         updateMainWindowActions();
      }
      refreshWindowState(shell2, true);
   }

   private void applyFilterAndSort(Shell shell) {
      getMenuBuilder(shell).applyPermissions(new ComponentOptions().enableOption01().enableOption12());
      if (isMainShell(shell)) {
         updateMainWindowActions();
      }
      refreshWindowState(shell, true);
   }

   public void applyNoDataOnly(Shell shell) {
      getMenuBuilder(shell).applyPermissions(new ComponentOptions().enableOption01());
      if (isMainShell(shell)) {
         updateMainWindowActions();
      }
      refreshWindowState(shell, true);
   }

   private void applyNoDataFilter(Shell shell) {
      getMenuBuilder(shell).applyPermissions(new ComponentOptions().enableOption01().enableOption12());
      if (isMainShell(shell)) {
         updateMainWindowActions();
      }
      refreshWindowState(shell, true);
   }

   private void applyWithHint(Shell shell) {
         getMenuBuilder(shell).applyPermissions(new ComponentOptions().enableOption03().enableOption12());
         if (isMainShell(shell)) {
            updateMainWindowActions();
         }
         refreshWindowState(shell, true);
   }

   public void applyWithHintAlt(Shell shell) {
      getMenuBuilder(shell).applyPermissions(new ComponentOptions().enableOption03());
      if (isMainShell(shell)) {
         updateMainWindowActions();
      }
      refreshWindowState(shell, true);
   }

   private void applyToItem(Shell shell, final QueryPanelTab item) {
      // The work runs through WidgetUtils.invokeSafely on item. Option 13 is added on top of 01
      // and 12 when item has a selected panel.
      WidgetUtils.runIfAlive(item, new Runnable() {
         @Override
         public void run() {
            MainMenuBuilder menu = getMenuBuilder(shell);
            ComponentOptions options = new ComponentOptions().enableOption01().enableOption12();
            menu.applyPermissions(null != item.getSelectedPanel() ? options.enableOption13() :
               options);
            if (isMainShell(shell)) {
               updateMainWindowActions();
            }
            refreshWindowState(shell, true);
         }
      });
   }

   public void applyExpandFlag(Shell shell) {
      getMenuBuilder(shell).applyPermissions(new ComponentOptions().enableOption01().enableOption03());
      if (isMainShell(shell)) {
         updateMainWindowActions();
      }
      refreshWindowState(shell, true);
   }

   private void applyAndSelectStyle(Shell shell) {
      MainMenuBuilder menu = getMenuBuilder(shell);
      menu.applyPermissions(new ComponentOptions());
      if (isMainShell(shell)) {
         updateMainWindowActions();
      }
      if (menu == null) {
         return;
      }
      menu.disableTabItems(hasMultipleItems());
   }

   private void refreshAfterApply(Shell shell) {
      // These refresh the window state first and then apply an empty permission set, the reverse
      // of the order in the apply methods.
      refreshWindowState(shell, true);
      MainMenuBuilder menu = getMenuBuilder(shell);
      if (menu == null) {
         return;
      }
      menu.applyPermissions(new ComponentOptions());
   }
   private void refreshAfterApplyAlt(Shell shell) {
      refreshWindowState(shell, true);
      MainMenuBuilder menu = getMenuBuilder(shell);
      if (menu == null) {
         return;
      }
      menu.applyPermissions(new ComponentOptions());
   }

   private void refreshShell(Shell shell) {
      refreshWindowState(shell, true);
   }

   /**
    * Returns the editor of the given tab manager, unless the connection tree is hidden.
    */
   private ConnectionBoundEditor findAggregatePane(final TabManager tf) {

      return navigator.getConnectionTree().isTreeHidden() ?
      	 null :
      	 getActiveEditor(tf); 
   }

   public void openSelectedAggregation() {
      openAggregationInFolder(tabHost.getFocusedFolder());
   }

   void openAggregationInFolder(final DockTabFolder folder) {
      TabManager owner = folder.getOwner();
      if (null == owner  ||  owner.isDisposed()) {
         return;
      }
      final ConnectionBoundEditor ccc = findAggregatePane(owner);
      Connection3 conn = null;
      String dbName = null;
      String collName = null;
      // The active editor supplies connection, database and collection only while the tree is
      // visible and ignoreActiveEditor is false. Otherwise, or when either name is invalid, the
      // connection tree opens the editor from its own selection.
      if (null != ccc  &&  !ignoreActiveEditor) {
         conn = ccc.getConnection();
         dbName = ccc.getDatabaseName();
         collName = ccc.getDefaultCollectionName();
      }
      if (null != conn  &&  !isInvalidName(dbName)  &&  !isInvalidName(collName)) {
         openAggregationEditorEx(folder, conn, dbName, collName, true);
      } else {
         navigator.getConnectionTree().openAggregationEditor();
      }
   }

   public AggregationComposite openAggregationEditor(DockTabFolder propf,
         Connection3 conn, 
         final String dbName, final String collName) {
      return openAggregationEditorEx(propf, conn, dbName, collName, false);
   }

   public AggregationComposite openAggregationEditorEx(DockTabFolder propf, Connection3 conn,
         final String dbName, final String collName, final boolean selectedView) {

      if (!AppInfo.checkFeature(getShell(), Feature.AGGREGATION_EDITOR)) {
         return null;
      }
	 TabManager target = propf.getOwner();
      if (null == target  ||  target.isDisposed()) {
         return null;
      }
      // conn must be non-null because it is dereferenced here. The version check runs before
      // logging, so a cancelled picker leaves no activity record.
      if (!conn.hasServerVersion()  &&  !confirmServerVersion(propf.getOwner().getShell(), conn, "Aggregation Editor")) {
         return null;
      }
      ActivityLogger.INSTANCE.logOpenedAggregationScreen();
      return createAggregationEditor(propf, dbName, collName, conn, selectedView);
   }

   /**
    * Opens an aggregation editor for creating a view on the given database/collection
    */
   void openCreateView(final Connection3 c, final String dbName, final String collName) {
      // Returns silently when tabHost is missing or disposed.
      if (null == tabHost  ||  tabHost.isDisposed()) {
         return;
      }

      if (!AppInfo.checkFeature(tabHost.getShell(), Feature.AGGREGATION_EDITOR)) {
         return;
      }

      if (!c.hasServerVersion()  &&  !confirmServerVersion(tabHost.getShell(), c, "Create View")) {
         return;
      }

      ActivityLogger.INSTANCE.logOpenedCreateView();
      
      final DockTabFolder attf = tabHost.getFocusedFolder();
      final DTabItem composite = tabHost.addTabAtEnd(attf);
      AggregationComposite.create(attf, 0,
            true, c, dbName, collName, true, this, composite, true);
      tabHost.selectTab(composite);
   }
   void openCreateViewFor(final ViewSource am1) {
      final Connection3 conn = am1.getConnection();
      final String dbName = am1.getDatabaseName();
      // The view info string is passed on as the collection name.
      final String viewName = am1.getName();
      openCreateView(conn, dbName, viewName);
   }

   void openEditView(final Connection3 connection, final String dbName,
         final ViewDefinition view) {
      if (null == tabHost  ||  tabHost.isDisposed()) {
         return;
      }
      if (!connection.hasServerVersion()  &&  !confirmServerVersion(tabHost.getShell(),
            connection, "Create View")) {
         return;
      }
      ActivityLogger.INSTANCE.logOpenedEditView();
      final DockTabFolder attf = tabHost.getFocusedFolder();
      final DTabItem composite = tabHost.addTabAtEnd(attf);
      AggregationComposite.createFromConnection(attf, 0, connection, dbName, view, this, composite);
      tabHost.selectTab(composite);
   }

   public Pair findFirstOfType(final Class clazz) { 
      DTabItem ftab = findFirstTab(new Function<DTabItem, Boolean>() {
         @Override
         public Boolean apply(final DTabItem tab) {
            return clazz.isInstance(tab.getTabControl());
         }
      });
      return null == ftab ? null : new Pair(ftab, clazz.cast(ftab.getTabControl()));
   }

   public DTabItem findFirstTab(final Function fun) {
      
      if (parentShell.isDisposed()) {
         return null;
      }
      // Managers and their tabs are searched in iteration order, and the first match wins.
      for (final TabManager tf : (Collection<TabManager>) TabManager.getAllManagers()) {
         if (null == tf  ||  tf.isDisposed()) {
            continue;
         }
         for (final DTabItem tab : tf.getAllTabs()) {
            // fun must return a non-null Boolean, because a null result fails on unboxing.
            if((Boolean) fun.apply(tab))
               return tab;
         }
      }
      return null;
   }

   /**
    * Checks if the Index Manager for the given collection is opened
    *
    * @return the tab and its Index Manager View, or null
    */
   private Pair findIndexTab(final Connection3 c, final String db, final String coll) {

      if (parentShell.isDisposed()) {
         return null;
      }
      // Tabs are matched by the connection settings id, not by object identity. Two connection
      // objects with the same settings id therefore count as the same. A connection with no id
      // never matches an open tab.
      UUID cid = c.getConfig().getId();
      if (cid == null) {
         return null;
      }
      for (final TabManager tf : (Collection<TabManager>) TabManager.getAllManagers()) {
         if (null == tf  ||  tf.isDisposed()) {
            continue;
         }
         for (final DTabItem tab : tf.getAllTabs()) {
            final TabContent anCompos = tab.getTabControl();
            if (anCompos instanceof IndexManagerView) {
               IndexManagerView im = (IndexManagerView)anCompos;
               // is this tab for the same connection, database, and collection?
               UUID cid2 = null;
               if (im.getConnection() != null) {
                  cid2 = im.getConnection().getConfig().getId();
               }
               // Objects.equals lets a null database or collection name match a tab whose name is
               // also null.
               if (Objects.equals(cid2, cid) && Objects.equals(db, im.getDatabaseName()) && Objects.equals(coll, im.getDefaultCollectionName())) {
                  return new Pair(tab, im);
               }
            }
         }
      }
      return null;
   }

   /**
    * Lists all open tabs whose content is of the given type
    */
   private List findAllOfType(final Class clazz) {

      // Returns null, not an empty list, when the main shell is disposed, so callers must handle
      // both.
      if (parentShell.isDisposed()) {
         return null;
      }
      List ret = new ArrayList();
      for (final TabManager tf : (Collection<TabManager>) TabManager.getAllManagers()) {
         if (null == tf  ||  tf.isDisposed()) {
            continue;
         }
         for (final DTabItem tab : tf.getAllTabs()) {
            final TabContent tc = tab.getTabControl();
            if (clazz.isInstance(tc)) {
               ret.add(new Pair(tab, clazz.cast(tc)));
            }
         }
      }
	   return ret;
   }

   /**
    * Checks if the given Collection Tab is opened
    *
    */
   private Pair findOpenTabOfType(final Class clazz,
         final Connection3 c, final String db, final String coll) {

      if (parentShell.isDisposed()) {
         return null;
      }
      UUID cid = c.getConfig().getId();
      if (cid == null) {
         return null;
      }
      for (final TabManager tf : (Collection<TabManager>) TabManager.getAllManagers()) {
         if (null == tf  ||  tf.isDisposed()) {
            continue;
        }
         for (final DTabItem tab : tf.getAllTabs()) {
            final TabContent tc = tab.getTabControl();
            if (clazz.isInstance(tc)) {
               // clazz must be CollectionTab2 or a subtype. Any other class that passes isInstance
               // fails this cast.
               CollectionTab2 ct = (CollectionTab2)tc;
               // is this tab for the same connection, database, and collection?
               UUID cid2 = null;
               if (ct.getConnection() != null) {
                  cid2 = ct.getConnection().getConfig().getId();
               }
               if (Objects.equals(cid2, cid) && Objects.equals(db, ct.getDatabaseName()) && Objects.equals(coll, ct.getDefaultCollectionName())) {
                  return new Pair(tab, ct);
               }
            }
         }
      }
      return null;
   }

   void openSelectedView() {
      
      final ConnectionBoundEditor ccc = findAggregatePane(tabHost);
      Connection3 conn = null;
      String dbName = null;
      String collName = null;
      if (null != ccc  &&  !ignoreActiveEditor) {
         conn = ccc.getConnection();
         dbName = ccc.getDatabaseName();
         collName = ccc.getDefaultCollectionName();
      }
      if (null != conn  &&  !isInvalidName(dbName)  &&  !isInvalidName(collName)) {
         final ViewDefinition view = conn.findView(dbName, collName);
         if (null != view) {
            openViewTab(conn, dbName, view);
         } else {
            openCollectionTab(conn, dbName, collName);
         }
      } else {
         navigator.getConnectionTree().openSelectedView();
      }
   }

   public CollectionTab openCollectionTab(final Connection3 c,
         final String dbName, final String collName) {

      if (!AppInfo.checkFeature(getShell(), Feature.COLLECTION_TAB)) {
         return null;
      }

      ActivityLogger.INSTANCE.logOpenedCollectionView();
      if (!AppSettings.getInstance().isMultipleTabs()) {
         // When AppSettings.getInstance().isMultipleTabs() is true, no search is made and another tab for
         // the same collection is created.
         Pair pair = findOpenTabOfType(CollectionTab.class, c, dbName, collName);
         if (pair != null) {
            // if the Collection Tab is already opened
            ((DTabItem)pair.getFirst()).getTabFolder().setSelection((CTabItem)pair.getFirst());
            WidgetUtils.bringToFront(((CollectionTab)pair.getSecond()).getShell());
            return (CollectionTab)pair.getSecond();
         }
      }
      CollectionTab tab = createCollectionTab(dbName, collName, c);
      // The page size comes from the connection's settings, or from the global settings when there
      // is no connection. The query starts at offset 0.
      int pageSize;
      if (c != null) {
         pageSize = c.getConfig().getPageSize();
      } else {
         pageSize = AppSettings.getInstance().getPageSize();
      }
      tab.runQuery(pageSize, 0, false);
      return tab;
   }

   public 
   ViewTab openViewTab(Connection3 c, String dbName, 
         ViewDefinition view) {

         return openViewTabIn(tabHost, c, dbName, view);

   }
   ViewTab openViewTabIn(TabManager tm,
         Connection3 c, String dbName, 
         ViewDefinition view) {

      if (!AppInfo.checkFeature(getShell(), Feature.COLLECTION_TAB)) {
         return null;
      }

      ActivityLogger.INSTANCE.logOpenedViewView();
      if (!AppSettings.getInstance().isMultipleTabs()) {
         // Matching is by view name. A reused view tab is refreshed, which a reused collection tab
         // is not.
         Pair pair = findOpenTabOfType(ViewTab.class, c, dbName, view.name);
         if (pair != null) {
            // if the View Tab is already opened
            ((DTabItem)pair.getFirst()).getTabFolder().setSelection((CTabItem)pair.getFirst());
            WidgetUtils.bringToFront(((ViewTab)pair.getSecond()).getShell());
            ((ViewTab)pair.getSecond()).refresh();
            return (ViewTab)pair.getSecond();
         }
      }
        // The new tab goes into tm, while the search above covers every tab manager.
        ViewTab viewTab = createViewTab(tm, dbName, view, c);
        int pageSize;
        if (c != null) {
           pageSize = c.getConfig().getPageSize();
        } else {
           pageSize = AppSettings.getInstance().getPageSize();
        }
        viewTab.runQuery(pageSize, 0, false);
        return viewTab;
   }

   /**
    * Opens a collection tab showing the document with the given _id
    *
    */
   public CollectionTab openReferenceTab(final Connection3 c,
         final Object id, final String dbName, String collName) {

      if (!AppInfo.checkFeature(getShell(), Feature.COLLECTION_TAB)) {
         return null;
      }

      ActivityLogger.INSTANCE.logOpenedReferenceView();
      CollectionTab tab = createCollectionTab(dbName, collName, c);
      // The _id is rendered into the query text. For example, if the renderer yields 42, the query
      // is "{ _id: 42 }". No existing tab is looked up, so each call opens a new one.
      tab.setQueryText("{ _id: " + 
            actionHandler.getServices().getRenderers().renderFor(id).text + " }");
      tab.runPage(1, 0);
      return tab;
   }

   void openIndexFor(final Object element) {
      
      // Going through openIndexManager applies the placeholder and server-version checks and
      // brings up or reuses the tab. The result is then closed.
      final IndexManagerView imv = openIndexManager(element);
      if (null != imv) {
         imv.close();
      }
   }

   /**
    * Opens Index Manager for the given collection or index tree item
    *
    */
   IndexManagerView openIndexManager(final Object element) {
      
      CollectionNode mcn;
      String iname;
      boolean maybeSame;

      // A collection node or leaf opens a new tab with a null filter, and an index node filters to
      // its index name. Any other element, or a placeholder collection, returns null.
      if (element instanceof CollectionNode) {
         mcn = (CollectionNode)element;
         iname = "";
         maybeSame = true;
      } else if (element instanceof IndexNode) {
         IndexNode icn = (IndexNode)element;
         mcn = icn.getParentFolder().getCollection();
         iname = icn.getIndexName();
         maybeSame = false;
      } else if (element instanceof IndexGroupNode) {
         mcn = ((IndexGroupNode)element).getCollection();
         iname = "";
         maybeSame = true;
      } else {
         return null;
      }
      if (mcn.isPlaceholder()) {
         return null;
      }
      final String dbName = mcn.getDatabaseName();
      final String collName = mcn.getName();
      Connection3 conn = mcn.getConnection();
      if ( !conn.hasServerVersion() && !confirmServerVersion(getShell(), conn, "Index Management")) {
          return null;
      }
      Pair pair = findIndexTab(conn, dbName, collName);
      if (pair != null) {
         // if the Index Manager View is already opened
         ((DTabItem)pair.getFirst()).getTabFolder().setSelection((CTabItem)pair.getFirst());
         WidgetUtils.bringToFront(((IndexManagerView)pair.getSecond()).getShell());
         ((IndexManagerView)pair.getSecond()).refresh();
         ((IndexManagerView)pair.getSecond()).setFilter(iname);
         return (IndexManagerView)pair.getSecond();
      }
      final DockTabFolder attf = tabHost.getFocusedFolder();
      final DTabItem tabIm = tabHost.addTabAtEnd(attf);
      tabIm.setShowClose(true);

      IndexManagerView imv = IndexManagerView.create(attf, conn, dbName, collName, maybeSame ? null : iname);
      imv.setFilter(maybeSame ? null : iname);
      tabIm.setText("Index Manager - " + collName);
      tabIm.setControl(imv);
      tabHost.selectTab(tabIm);
      ActivityLogger.INSTANCE.logOpenedIndexTab();
      return imv;
   }
   /**
    * Opens Data Masking Tab
    *
    */
   public boolean openDataMasking(Connection3 activeConnection, List selections,
         DockTabFolder folder) {

      if (!AppInfo.checkFeature(parentShell, Feature.DATA_MASKING)) {
         return false;
      }
      ActivityLogger.INSTANCE.logDataMaskingOpened();
      // The tab is added to the folder's own manager, not to tabHost. The filter-and-sort
      // permissions are applied after the tab is selected. Returns false only when the feature is
      // disabled.
      TabManager tabs = folder.getOwner();
      final DTabItem tabDataMasking = tabs.addTabAtEnd(folder);
      tabDataMasking.setShowClose(true);
      tabDataMasking.setText("Data Masking");
      
      final DataMaskingTab dmt = DataMaskingTab.create(folder, tabDataMasking,
            activeConnection, selections);
      tabDataMasking.setControl(dmt);
      tabs.selectTab(tabDataMasking);
      applyFilterAndSort(getShell());

      return true;
   }

   void closeSelectedIndex() {

      // Only the first selected item is used.
      final TreeItem[] items = navigator.getConnectionTree().getSelectedItems();
      if (items == null || items.length == 0) {
         return;
      }

      final IndexManagerView imv = openIndexManager((Object)items[0].getData());
      if (null != imv) {
         imv.close();
      }
   }

   void rebuildSelectedIndex() {
      final TreeItem[] items = navigator.getConnectionTree().getSelectedItems();
      if (items == null || items.length == 0) {
         return;
      }
      final IndexManagerView mv = openIndexManager((Object)items[0].getData());
      if (null != mv) {
         mv.rebuild();
      }
   }
   
   void openValidatorForSelection() {
      
      final TreeItem[] selected = navigator.getConnectionTree().getSelectedItems();
      if ( (selected == null) || (selected.length == 0)) {
         return;
      }
      // Only a CollectionNode is accepted here, unlike openIndexManager, which also takes
      // IndexGroupNode and IndexNode.
      final Object data = selected[0].getData();
      if (!(data instanceof CollectionNode)) {
         return;
      }
      
      final CollectionNode node = (CollectionNode)data;
      if (node.isPlaceholder()) {
         return;
      }
      
      final String dbName = node.getDatabaseName();
      final String collName = node.getName();
      final Connection3 conn = node.getConnection();
      
      if ( !conn.hasServerVersion() && !confirmServerVersion(getShell(), conn, "Validator")) {
         return;
      }

      final Shell sh = getShell();
      actionHandler.loadValidation(conn, dbName, collName, new Function<ValidatorInfo, Object>() {
         @Override
         public Object apply(final ValidatorInfo vi) {
            // if the window was already closed
            if (sh.isDisposed()) {
               return null;
            }
            // if there was an error getting the information from the server...
            if (vi.error != null) {
               MessageDialogs.showError(sh, "Validator", "Could not read validation information", vi.error);
               return null;
            }
            ValidatorEditor ve = new ValidatorEditor(sh, conn, dbName);
            ve.setCollectionName(collName);
            ve.setValidator(vi);
            // A non-zero result means the dialog was not confirmed. That case is logged as saved
            // with no changes, and nothing is saved.
            if (ve.open() != 0) {
               ActivityLogger.INSTANCE.logValidatorSavedNoChanges();
               return null;
            }
            // The save below runs even when the edited validator equals the loaded one. isDefault
            // on the loaded info decides whether the change is logged as an added or a modified
            // validator.
            if (ve.getEdited().isSameAs(vi)) {
               ActivityLogger.INSTANCE.logValidatorSavedNoChanges();
            } else {
               if (vi.isDefault()) {
                  ActivityLogger.INSTANCE.logValidatorAdded();
               } else {
                  ActivityLogger.INSTANCE.logValidatorModified();
               }
            }
            // user has decided to save; go ahead and save it
            actionHandler.saveValidation(conn, dbName, collName, ve.getEdited(), new Consumer<Throwable>() {
               @Override
               public void accept(Throwable tr) {
                  if (tr != null) {
                     MessageDialogs.showError(sh, "Validator", "Could not add validator", tr);
                  } 
               }});
            return null;
         }});
   }
   
   /**
    * Returns false without asking when the shell is busy. A non-zero result from open() (JFace OK
    * is 0) counts as cancel. A confirmed version is stored on the connection, so later
    * hasServerVersion checks pass and the picker is not shown again for it.
    */
   private boolean confirmServerVersion(final Shell sh, final Connection3 conn, final String featureName) {
      if (WidgetUtils.isBusy(sh)) {
         return(false);
      }
      VersionPickerDialog vp = new VersionPickerDialog(sh, featureName);
      if (vp.open() != 0) {
         return(false);
      }
      conn.setServerVersion(vp.getSelectedVersion());
      Logger.debug("Server version set to: " + conn.getServerVersionString());
      return(true);
   }

   /**
    * Opens the "Users" tab for a selected user or database.
    * @param conn 
    * @param dbName 
    * @param userName 
    */
   UsersView openUsersTab(final Connection3 conn, final String dbName, final String userName) {
      if (!AppInfo.checkFeature(getShell(), Feature.USERS_TAB)) {
         return(null);
      }
      ActivityLogger.INSTANCE.logOpenedUsersTab();
      // Logging happens before the null check, so a call with a null connection is still counted
      // as opened.
      if (conn == null) {
         return(null);
      }
      if ( !conn.hasServerVersion() && !confirmServerVersion(getShell(), conn, "User Management")) {
          return null;
      }
      // User management requires server 3.0.0 or later, including a version just chosen in the
      // picker. Older versions get an information dialog and no tab.
      if (!conn.supports(ServerVersion.of(3,0,0))) {
        MessageDialog.openInformation(getShell(), "User Management", 
              "We are very sorry!\n\n" + AppInfo.getName() + " currently supports user management for MongoDB 3.0 and later.");
        return(null);
     }
      final DockTabFolder folder = tabHost.getFocusedFolder();
      final DTabItem ut = tabHost.addTabAtEnd(folder);
      ut.setShowClose(true);
      ut.setText("Users: " + dbName);

      // Users are loaded before the view is created. The view is refreshed only after its tab is
      // selected.
      actionHandler.ensureUsersLoaded();
      
      UsersView uv = UsersView.createFor(folder, this, conn, dbName, userName);
      ut.setControl(uv);
      tabHost.selectTab(ut);
      uv.refresh();
      return(uv);
   }
   
   /**
    * Opens Users related panel
    *
    * @return {@link UsersView} UserView
    */
   UsersView openUsersForSelection() {
	  Connection3 conn = null;
	  String dbName = null;
	  String name = null;
      final ConnectionBoundEditor ccc = findAggregatePane(tabHost);
      
      // Only the connection and database are taken from the active editor. name stays null, so no
      // user is preselected.
      if (null != ccc  &&  !ignoreActiveEditor) {
         conn = ccc.getConnection();
         dbName = ccc.getDatabaseName();
      }
      if (null == conn  ||  isInvalidName(dbName)) {
         final ConnectionTree dtviewer = navigator.getConnectionTree();
         final TreeItem items[] = dtviewer.getSelectedItems();
         if (null == items  ||  0 == items.length) {
            MessageDialogs.showWarning(dtviewer.getTree().getShell(), "Users Tab", "Please select a database in the connection tree in the left-hand pane.");
            dtviewer.getTree().setFocus();
            return null;
         }
         Object data = items[0].getData();
         if (data instanceof DatabaseNode) {
            conn = ((DatabaseNode)data).getConnection();
            // nullToEmpty keeps the tab label from reading "Users: null" when the node has no
            // name.
            dbName = Strings.nullToEmpty(((DatabaseNode)data).getName());
         } else if (data instanceof UsersNode) {
            conn = ((UsersNode)data).getConnection();
            dbName = Strings.nullToEmpty(((UsersNode)data).getDatabaseName());
         } else if (data instanceof UserItem) {
            conn = ((UserItem)data).getConnection();
            dbName = Strings.nullToEmpty(((UserItem)data).getDatabaseName());
            // A user name is passed only when exactly one item is selected. With several, the tab
            // opens for the database of the first item.
            if (items.length == 1) {
            	name = ((UserItem)data).getName();
            }
         } else {
            MessageDialogs.showWarning(dtviewer.getTree().getShell(), "Users Tab", "Please select a database or a user in the connection tree in the left-hand pane.");
            dtviewer.getTree().setFocus();
            return null;
         }
      }
      return openUsersTab(conn, dbName, name);
   }

}
