/*
 * Shows a search field above a multi-select tree whose rows come from one flat list of
 * ConnectionItem, each linked to its parent by group id. The Content provider derives roots and
 * children from that list on every call, one Labels provider per column fills the cells, and a
 * ViewerFilter rereads the search text each time typing refreshes the tree. Callers load items
 * through setItems, which keeps open folders open across reloads, and may plug in foreground
 * colors, tooltips and a listener for filter changes.
 */
package app.utils.connman;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

import t3.utils.docking.LayoutBuilder;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;

/**
 * The saved connections and their folders as a tree with name, server, security and last use
 * columns, under a filter field that keeps the rows whose name or server contain its text.
 */
public class ConnectionTreeView extends Composite {
    private static final String[] COLUMNS = {"Name", "Server", "Security", "Last accessed"};
    /**
     * Last-use times use the medium localized style in the system time zone.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withZone(ZoneId.systemDefault());

    private final FilterBar filterBar;
    private final TreeViewer viewer;
    private final ITreeContentProvider contentProvider = new Content();
    /**
     * The single list that both the content provider and the folder check in matches read;
     * setItems replaces it with a copy.
     */
    private List<ConnectionItem> items = new ArrayList<>();
    /**
     * Until the owner sets its own, the color provider returns the color it is given and the
     * tooltip provider gives none.
     */
    private BiFunction<Object, Color, Color> colorProvider = (item, color) -> color;
    private Function<Object, String> tooltipProvider = item -> null;

    public ConnectionTreeView(Composite parent) {
        super(parent, SWT.NONE);
        setLayout(LayoutBuilder.fillDefaults().spacing(0, 4).build());
        Text text = new Text(this, SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
        text.setMessage("Filter connections");
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        filterBar = new FilterBar(text);
        viewer = new TreeViewer(this, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER);
        viewer.getTree().setHeaderVisible(true);
        viewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        for (int i = 0; i < COLUMNS.length; i++) {
            TreeViewerColumn column = new TreeViewerColumn(viewer, SWT.LEFT);
            column.getColumn().setText(COLUMNS[i]);
            // The name column is 240 pixels wide, the other three 170.
            column.getColumn().setWidth(i == 0 ? 240 : 170);
            // The column index decides what this label provider returns.
            column.setLabelProvider(new Labels(i));
        }
        viewer.setContentProvider(contentProvider);
        viewer.addFilter(new ViewerFilter() {
            @Override
            public boolean select(Viewer v, Object parentElement, Object element) {
                // The text is read on each filter pass, trimmed and lowercased, so matching
                // ignores case and surrounding blanks.
                return matches((ConnectionItem) element, text.getText().trim().toLowerCase());
            }
        });
        ColumnViewerToolTipSupport.enableFor(viewer);
        // Each edit refilters; with a filter set, expanding everything shows matches nested in
        // folders, and the change listener runs last so it sees the filtered tree.
        text.addModifyListener(e -> {
            viewer.refresh();
            if (!text.getText().isBlank()) viewer.expandAll();
            if (filterBar.changeListener != null) filterBar.changeListener.run();
        });
    }

    private boolean matches(ConnectionItem item, String filter) {
        // An empty filter keeps every row; otherwise a row matches on its name or its address.
        if (filter.isEmpty() || item.getName().toLowerCase().contains(filter) || item.getAddress(true).toLowerCase().contains(filter)) return true;
        // A folder that doesn't match itself is still kept when a connection anywhere below it
        // matches, so the path to that connection stays visible; e.g. filter "prod" keeps folder
        // "Team" holding "prod-db". Descendant folders don't count on their own.
        return item.isFolder() && ConnectionItem.collectDescendants(item, items).stream().anyMatch(child -> matches(child, filter) && !child.isFolder());
    }

    public FilterBar getFilterBar() {
        return filterBar;
    }

    public TreeViewer getViewer() {
        return viewer;
    }

    public Tree getTree() {
        return viewer.getTree();
    }

    public ITreeContentProvider getContentProvider() {
        return contentProvider;
    }

    public void setColorProvider(BiFunction<Object, Color, Color> colorProvider) {
        this.colorProvider = colorProvider;
    }

    public void setTooltipProvider(Function<Object, String> tooltipProvider) {
        this.tooltipProvider = tooltipProvider;
    }

    /**
     * Shows the items; folders open before stay open.
     */
    public void setItems(List<ConnectionItem> items) {
        // Expansion is remembered by id, so folders stay open even when the new list holds fresh
        // item objects.
        Set<UUID> expanded = getExpandedItems();
        // The copy keeps later changes to the caller's list from altering the tree behind the
        // viewer's back.
        this.items = new ArrayList<>(items);
        viewer.setInput(this.items);
        restoreState(this.items, expanded);
    }

    public void restoreState(List<ConnectionItem> connections, Set<UUID> expandedIds) {
        // Only items of the given list whose id was saved are expanded; saved ids no longer
        // present are ignored.
        viewer.setExpandedElements(connections.stream().filter(item -> expandedIds.contains(item.getId())).toArray());
    }

    public Set<UUID> getExpandedItems() {
        // The cast holds because the content provider only ever supplies ConnectionItem elements.
        return Arrays.stream(viewer.getExpandedElements()).map(item -> ((ConnectionItem) item).getId()).collect(Collectors.toSet());
    }

    public void selectItems(Collection<ConnectionItem> selection) {
        // Only entries of the current list that the given collection contains are selected; the
        // true argument scrolls them into view.
        viewer.setSelection(new StructuredSelection(items.stream().filter(selection::contains).toList()), true);
    }

    public void refreshTree() {
        viewer.refresh();
    }

    /**
     * The filter field; the change listener runs after the tree was filtered.
     */
    public static final class FilterBar {
        private final Text text;
        /**
         * May stay null; the modify listener checks before running it.
         */
        private Runnable changeListener;

        FilterBar(Text text) {
            this.text = text;
        }

        public void setToolTipText(String tooltip) {
            text.setToolTipText(tooltip);
        }

        public void setChangeListener(Runnable changeListener) {
            this.changeListener = changeListener;
        }
    }

    private final class Content implements ITreeContentProvider {
        @Override
        public Object[] getElements(Object input) {
            // Roots are items whose parent can't be found, so an item whose group id points
            // outside the list shows at the top rather than vanishing.
            return items.stream().filter(item -> getParent(item) == null).toArray();
        }

        @Override
        public Object[] getChildren(Object parent) {
            UUID id = ((ConnectionItem) parent).getId();
            // Children come from a linear scan of the whole list on each call.
            return items.stream().filter(item -> id.equals(item.getGroupId())).toArray();
        }

        @Override
        public Object getParent(Object element) {
            UUID parent = ((ConnectionItem) element).getGroupId();
            // Null for a top-level item or an unknown group id; with duplicate ids the first wins.
            return parent == null ? null : items.stream().filter(item -> parent.equals(item.getId())).findFirst().orElse(null);
        }

        @Override
        public boolean hasChildren(Object element) {
            // Builds the full child array, so an empty folder shows no expand arrow.
            return getChildren(element).length > 0;
        }
    }

    private final class Labels extends ColumnLabelProvider {
        private final int column;

        Labels(int column) {
            this.column = column;
        }

        @Override
        public String getText(Object element) {
            ConnectionItem item = (ConnectionItem) element;
            switch (column) {
                case 0:
                    return item.getName();
                case 1:
                    return item.getAddress(false);
                case 2:
                    // Folders and items that aren't ConnectionConfig leave the security column
                    // blank.
                    if (!(item instanceof ConnectionConfig) || item.isFolder()) return "";
                    ConnectionConfig config = (ConnectionConfig) item;
                    String auth = config.getAuthenticationMode() == AuthMechanism.NONE ? "" : config.getUser() + "@" + config.getDatabase();
                    // Gives e.g. "alice@admin TLS", or "alice@admin" without TLS; with no
                    // authentication but TLS, trim turns " TLS" into "TLS".
                    return config.isSslEnabled() ? (auth + " TLS").trim() : auth;
                default:
                    // The last-accessed column, and any index past it.
                    return item.getLastUsed() == null ? "" : DATE.format(item.getLastUsed());
            }
        }

        @Override
        public Image getImage(Object element) {
            // Only the name column shows an icon; connections get a server icon with a read-only
            // variant.
            if (column != 0) return null;
            ConnectionItem item = (ConnectionItem) element;
            return item.isFolder() ? IconLoader.load(IconName.OpenConnectionsTreeFolder)
                    : ConnectionIcons.getServerImage(item instanceof ConnectionConfig && ((ConnectionConfig) item).isReadOnly());
        }

        @Override
        public Color getForeground(Object element) {
            // The provider gets null as the base color, so the default provider returns null and
            // the tree's normal foreground applies.
            return colorProvider.apply(element, null);
        }

        @Override
        public Color getBackground(Object element) {
            // The background comes from the item's own appearance, not from the color provider.
            return ((ConnectionItem) element).getAppearance().getColor();
        }

        @Override
        public String getToolTipText(Object element) {
            String tooltip = tooltipProvider.apply(element);
            String details = ((ConnectionItem) element).getDetails();
            // The provider's tooltip wins; the item details are used only when it returns null and
            // they aren't empty, and null with empty details shows no tooltip.
            return tooltip != null || details.isEmpty() ? tooltip : details;
        }
    }
}
