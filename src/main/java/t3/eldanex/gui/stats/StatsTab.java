/*
 * Shows the reply of a command as a tree with key, value and type columns. The query function
 * receives the tab itself and may call command, which runs on the tab's database. refresh runs the
 * query off the UI thread, sets the result as the viewer input and expands the first level. Tree
 * elements are two-element arrays of key and value, built on demand from documents and lists, so
 * nested replies expand lazily.
 */
package t3.eldanex.gui.stats;

import java.util.List;
import java.util.function.Function;
import java.util.stream.IntStream;

import org.bson.Document;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;

import app.utils.connman.Connection3;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.icons.IconName;

/**
 * Shows the reply of a statistics command (collStats, dbStats, serverStatus, buildInfo ...) as a
 * tree of keys, values and types; Refresh runs the command again.
 */
public class StatsTab extends ServerTab implements StatsView {

    /**
     * Builds the reply from the tab, reading its names and connection when run. It is called on a
     * background thread, so it must not touch widgets.
     */
    private final Function<StatsTab, Document> query;
    private final TreeViewer viewer;
    /**
     * Null until set; command and the queries read it at run time.
     */
    private String databaseName;
    private String collectionName;

    public StatsTab(Composite parent, Connection3 connection, Function<StatsTab, Document> query) {
        super(parent, connection);
        this.query = query;
        // In this class only refresh fills the tree; the constructor runs no command.
        tool((ToolBar) WidgetFactory.TOOLBAR.create(this), "Refresh", IconName.Refresh, this::refresh);
        viewer = new TreeViewer(this, SWT.BORDER | SWT.FULL_SELECTION);
        viewer.getTree().setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        viewer.getTree().setHeaderVisible(true);
        String[] titles = {"Key", "Value", "Type"};
        for (int i = 0; i < titles.length; i++) {
            // Copied to an effectively final variable so each label provider lambda keeps its own
            // column index.
            int column = i;
            TreeViewerColumn col = new TreeViewerColumn(viewer, SWT.NONE);
            col.getColumn().setText(titles[i]);
            // The Value column is wider, 350 against 200, scaled for the display.
            col.getColumn().setWidth(WidgetUtils.scale(i == 1 ? 350 : 200));
            col.setLabelProvider(ColumnLabelProvider.createTextProvider(e -> label((Object[]) e, column)));
        }
        viewer.setContentProvider(new ITreeContentProvider() {
            @Override
            public Object[] getElements(Object input) {
                // The input is the whole reply document; its top-level entries become the root
                // rows.
                return children(input);
            }

            @Override
            public Object[] getChildren(Object element) {
                // Children come from the entry's value, index 1 of the pair.
                return children(((Object[]) element)[1]);
            }

            @Override
            public Object getParent(Object element) {
                // Entries hold no link back to their parent, so none is reported.
                return null;
            }

            @Override
            public boolean hasChildren(Object element) {
                // Builds the children just to count them; a scalar value gives an empty array and
                // so no expand arrow.
                return getChildren(element).length > 0;
            }
        });
    }

    private static Object[] children(Object value) {
        if (value instanceof Document document) {
            // Document entries keep their stored order.
            return document.entrySet().stream().map(e -> new Object[] {e.getKey(), e.getValue()}).toArray();
        }
        if (value instanceof List<?> list) {
            // List elements get keys by position: [0], [1] and so on.
            return IntStream.range(0, list.size()).mapToObj(i -> new Object[] {"[" + i + "]", list.get(i)}).toArray();
        }
        return new Object[0];
    }

    private static String label(Object[] entry, int column) {
        Object value = entry[1];
        return switch (column) {
            case 0 -> String.valueOf(entry[0]);
            // Containers show only their size, such as { 3 fields } for a document with three
            // fields; their content lives in the child rows.
            case 1 -> value instanceof Document d ? "{ " + d.size() + " fields }" : value instanceof List<?> l ? "[ " + l.size() + " elements ]" : String.valueOf(value);
            // The type column shows the Java class name, such as Integer or Document, or null for
            // a null value.
            default -> value == null ? "null" : value.getClass().getSimpleName();
        };
    }

    @Override
    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    public void refresh() {
        // An error from the query shows in a dialog titled Statistics and leaves the previous tree
        // in place.
        background("Statistics", () -> query.apply(this), reply -> {
            viewer.setInput(reply);
            viewer.expandToLevel(1);
        });
    }

    /** Runs a command on the tab's database. */
    public Document command(Document command) {
        // Uses databaseName as it is at call time, so it must be set before the first refresh.
        return getConnection().getDatabase(databaseName).runCommand(command);
    }
}
