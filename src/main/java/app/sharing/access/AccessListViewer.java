/*
 * Shows the people an item is shared with, one row per SharedEntry. The columns are an
 * online-status circle, the name, an editable Access level and, when the user's level is null or
 * ADMIN, a revoke column. The caller's list is held by reference: revoking removes an entry from
 * it and hands the list to onChange, while level changes are made on the entries themselves. A
 * separate visibleEntries array is the tree's input; filtering rebuilds it from a subset of the
 * list, and clearing the filter rebuilds it from the whole list. The context menu's items are
 * discarded and rebuilt by populateMenu.
 */
package app.sharing.access;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;

import app.sharing.Permission;
import t3.utils.LicenseTreePanel;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.AcceleratorMenuItem;
import t3.utils.gui.FilterableView;
import t3.utils.gui.FontKey;
import t3.utils.gui.FontUtils;
import t3.utils.gui.KeymapFilterPanel;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.opentree.LabelProviderWrapper;

public class AccessListViewer extends LicenseTreePanel implements FilterableView {
   /**
    * The caller's list, kept by reference; when it is null, createColumns builds no extra columns
    * and no menu.
    */
   private List<SharedEntry> entries;
   /**
    * The current user's level, read by the editing support and by column setup; null allows
    * editing of every row except the user's own.
    */
   final Permission userAccess;
   private KeymapFilterPanel searchBar = null;
   /**
    * What the tree currently shows; it starts empty so refreshEntries can return it before any
    * list is set.
    */
   private SharedEntry[] visibleEntries = new SharedEntry[0];
   private Consumer<List<SharedEntry>> onChange;
   final Image expandIcon = IconLoader.load(IconName.ExpandDown);
   final Image deleteIcon = IconLoader.load(IconName.Delete);

   public AccessListViewer(Composite parent, Permission userAccess, List<SharedEntry> entries) {
      this(parent, null, userAccess, entries);
   }

   public AccessListViewer(Composite parent, Composite searchParent, Permission userAccess, List<SharedEntry> entries) {
      super(parent);
      this.userAccess = userAccess;
      // Entries must be set before createColumns, which builds columns only when this.entries is
      // non-null.
      this.setEntries(entries);
      this.createColumns();
      if (searchParent != null) {
         this.searchBar = createSearchBar(searchParent);
      }
   }

   public void setEntries(List<SharedEntry> entries) {
      this.entries = entries;
      this.refreshEntries(this.entries);
      if (!WidgetUtils.isDisposed(this.searchBar)) {
         this.searchBar.reset();
      }
   }

   /**
    * Copies the list into a new array, makes it the tree input and returns it; a null list leaves
    * both the array and the tree unchanged and returns the current array. The tree update is
    * skipped when getTreeViewer returns null.
    */
   private SharedEntry[] refreshEntries(List<SharedEntry> entries) {
      if (entries == null) {
         return this.visibleEntries;
      } else {
         this.visibleEntries = entries.toArray(size -> new SharedEntry[size]);
         TreeViewer viewer = this.getTreeViewer();
         if (viewer != null) {
            viewer.setInput(this.visibleEntries);
         }

         return this.visibleEntries;
      }
   }

   private KeymapFilterPanel createSearchBar(Composite parent) {
      // The search bar drives this view through the FilterableView methods below.
      KeymapFilterPanel searchBar = new KeymapFilterPanel(parent, 0, this, false, false, false, true);
      searchBar.setLayout(LayoutBuilder.create().build());
      searchBar.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
      searchBar.setOptions(true, false);
      return searchBar;
   }

   protected void createColumns() {
      if (this.entries != null) {
         // Column weights are main 80, status 13, access 20 and revoke 10; the status column is
         // inserted at index 0, before the main column.
         this.columnLayout.setColumnData(this.mainColumn.getColumn(), new ColumnWeightData(80));
         TreeViewerColumn col = new TreeViewerColumn(this.treeViewer, SWT.NONE, 0);
         this.columnLayout.setColumnData(col.getColumn(), new ColumnWeightData(13));
         col.setLabelProvider(new StatusCircleProvider(this, new LabelProviderWrapper(new ColumnLabelProvider())));
         AccessLevelEditingSupport accessLevelEditingSupport = new AccessLevelEditingSupport(this);
         TreeViewerColumn accessColumn = new TreeViewerColumn(this.treeViewer, SWT.NONE);
         this.columnLayout.setColumnData(accessColumn.getColumn(), new ColumnWeightData(20));
         accessColumn.getColumn().setText("Access");
         accessColumn.setEditingSupport(accessLevelEditingSupport);
         accessColumn.setLabelProvider(
            new AccessLevelLabelProvider(this, new LabelProviderWrapper(new ColumnLabelProvider()), accessLevelEditingSupport)
         );
         // Same gate as canEdit: only a null or ADMIN user gets the revoke column.
         if (this.userAccess == null || this.userAccess == Permission.ADMIN) {
            TreeViewerColumn revokeColumn = new TreeViewerColumn(this.treeViewer, SWT.NONE);
            this.columnLayout.setColumnData(revokeColumn.getColumn(), new ColumnWeightData(10));
            revokeColumn.setLabelProvider(
               new RemoveButtonLabelProvider(this, new LabelProviderWrapper(new ColumnLabelProvider()), accessLevelEditingSupport)
            );
            revokeColumn.setEditingSupport(new RevokeEditingSupport(this, this.getTreeViewer()));
         }

         this.createMenu();
      }
   }

   /**
    * Flag 2 is Pattern.CASE_INSENSITIVE, so this is true when the string holds anything besides
    * ASCII letters of either case, digits or spaces; e.g. "JO" gives false, while "-" or "É" gives
    * true.
    */
   final boolean hasInvalidChars(String str) {
      String regex = "[^a-z0-9 ]";
      return Pattern.compile(regex, 2).matcher(str).find();
   }

   @Override
   protected Color getItemForeground(Object element) {
      return element instanceof SharedEntry && ((SharedEntry)element).isOnline()
         ? Display.getDefault().getSystemColor(16)
         : super.getItemForeground(element);
   }

   @Override
   protected Color getItemBackground(Object element) {
      return element instanceof SharedEntry && !((SharedEntry)element).isOnline()
         ? Display.getDefault().getSystemColor(16)
         : super.getItemBackground(element);
   }

   @Override
   protected Font getItemFont(Object element) {
      return element instanceof SharedEntry && !((SharedEntry)element).getEmail().isEmpty()
         ? FontUtils.getFont(FontKey.TEAMSHARING_EMAIL_FONT, Display.getDefault())
         : super.getItemFont(element);
   }

   /**
    * The callback receives this viewer's own list after a revoke; it must be set before
    * revokeAccess runs, since it is called without a null check.
    */
   public void setOnChange(Consumer<List<SharedEntry>> callback) {
      this.onChange = callback;
   }

   public void createMenu() {
      Tree tree = this.getTreeViewer().getTree();
      Menu menu = new Menu(tree);
      tree.setMenu(menu);
      menu.addMenuListener(new AccessMenuListener(this, menu));
   }

   public void hideMenu(Menu menu) {
      menu.setVisible(false);
   }

   /**
    * Disposes the previous items first so repeated openings don't stack duplicates. Then it adds a
    * submenu with all three levels and, only if the first selected row may be revoked, a Revoke
    * item. Level items are offered for every row; their listener applies the last-admin rule.
    */
   protected void populateMenu(Menu menu) {
      for (MenuItem item : menu.getItems()) {
         item.dispose();
      }

      Menu subMenu = createSubMenu(menu, "&Change access level");
      this.addAccessItem(subMenu, Permission.ADMIN);
      this.addAccessItem(subMenu, Permission.READWRITE);
      this.addAccessItem(subMenu, Permission.READONLY);
      TreeSelection ss = (TreeSelection)this.getTreeViewer().getSelection();
      Object o = ss.getFirstElement();
      if (o instanceof SharedEntry) {
         final SharedEntry entry = (SharedEntry)o;
         if (this.canRevoke(entry)) {
            MenuItem revoke = new MenuItem(menu, SWT.PUSH);
            revoke.setText("&Revoke access");
            // The lambda captures this entry, so the item revokes the row that was selected when
            // the menu was built.
            revoke.addListener(SWT.Selection, event -> this.revokeAccess(entry));
         }
      }
   }

   /**
    * Checks canRevoke again at click time, removes the entry from the caller's list, reports the
    * list to onChange, then rebuilds the tree input from the full list, which also drops any
    * filtered view.
    */
   void revokeAccess(SharedEntry entry) {
      if (this.canRevoke(entry)) {
         this.entries.remove(entry);
         this.onChange.accept(this.entries);
         this.refreshEntries(this.entries);
      }

   }

   // The last remaining admin cannot be revoked
   final boolean canRevoke(SharedEntry entry) {
      // Any non-admin can be revoked; an admin only if some other entry, compared with
      // Objects.equals, is also ADMIN. Example: with admins A and B, A can be revoked, but once B
      // is READONLY, A cannot; an entry equal to the one checked never counts as the other admin.
      if (entry.getAccessLevel() != Permission.ADMIN) {
         return true;
      } else {
         for (SharedEntry e : this.entries) {
            if (!Objects.equals(entry, e) && e.getAccessLevel() == Permission.ADMIN) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * The parameter is the cascade item's text; the returned submenu is created on the parent's
    * shell and hung on that item.
    */
   protected static Menu createSubMenu(Menu menu, String capitalize) {
      MenuItem item = new MenuItem(menu, SWT.CASCADE);
      item.setText(capitalize);
      Menu fontMenu = new Menu(menu.getShell(), 4);
      item.setMenu(fontMenu);
      return fontMenu;
   }

   protected MenuItem addAccessItem(Menu menu, Permission accessLevel) {
      // The "&" makes the first letter of the level name the item's mnemonic.
      MenuItem item = createMenuItem(menu, "&" + accessLevel.getDisplayName());
      item.addSelectionListener(new AccessLevelSelectionListener(this, accessLevel));
      return item;
   }

   private static AcceleratorMenuItem createMenuItem(Menu menu, String label) {
      AcceleratorMenuItem item = new AcceleratorMenuItem(menu, SWT.PUSH);
      item.setText(label);
      return item;
   }

   @Override
   public void setFilterOptions(boolean caseSensitive, boolean wholeWords) {
      if (!WidgetUtils.isDisposed(this.searchBar)) {
         this.searchBar.setOptions(caseSensitive, wholeWords);
         this.searchBar.openFind();
      }
   }

   @Override
   public int applyFilter(String filter, boolean caseSensitive, boolean wholeWords) {
      // Matches by substring of the name only, and wholeWords is not used; the result is the
      // number of rows shown. Example: filter "An" without case sensitivity becomes "an" and keeps
      // "Diana", while with case sensitivity only names containing "An" stay. An empty filter
      // keeps every entry.
      String searchText = caseSensitive ? filter : filter.toLowerCase();
      return this.refreshEntries(
            this.entries.stream().filter((e) -> (caseSensitive ? e.getName() : e.getName().toLowerCase()).contains(searchText)).toList()
         )
         .length;
   }

   @Override
   public void resetFilter() {
      if (!WidgetUtils.isDisposed(this.searchBar)) {
         if (this.searchBar.isOpen()) {
            this.searchBar.reset();
         }

      }
   }

   @Override
   public boolean supportsAction(int row) {
      return true;
   }

   @Override
   public void clearSelection() {
   }

   @Override
   public boolean isFilterFocused() {
      return false;
   }

   @Override
   public void onFilterShown() {
   }

   @Override
   public void onFilterHidden() {
   }

   @Override
   public boolean isFilterVisible() {
      return WidgetUtils.isDisposed(this.searchBar) ? false : this.searchBar.isOpen();
   }

   @Override
   public String getFilterText() {
      return "";
   }

   @Override
   public void fillMenu(Menu menu) {
   }

   @Override
   public void refreshAfterFilter(boolean active) {
      // An inactive filter restores the full list; while it is active, the rows set by applyFilter
      // stay.
      if (!active) {
         this.refreshEntries(this.entries);
      }

   }

   @Override
   public boolean isFilterActive() {
      return WidgetUtils.isDisposed(this.searchBar) ? false : this.searchBar.hasText();
   }

   public boolean isWidgetDisposed() {
      return this.isDisposed();
   }
}
