/*
 * Searches every document of every collection of a database for leaf values that match a text, and
 * lists them in a table. initContent builds the form and a four-column table bound to the results
 * list. search reads the options on the UI thread and scans the collections in a background call,
 * and its second callback refills the list and refreshes the table. match walks maps and lists
 * recursively to build a dotted field path, and compares the string form of each other value. The
 * scan stops once MAX_RESULTS matches are held.
 */
package t3.eldanex.gui.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bson.Document;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import app.utils.connman.Connection3;
import t3.eldanex.gui.stats.ServerTab;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;

/**
 * Value search: finds the fields of all collections of a database whose value contains (or, as a
 * whole value, equals) the text searched for, at any depth of the documents.
 */
public class SearchTabs extends ServerTab {

    /**
     * This caps the matches per search. match adds nothing more, the scan returns, and the status
     * shows a "+" after the count.
     */
    private static final int MAX_RESULTS = 1000;

    private final String database;
    /**
     * Each row holds the collection, the _id text, the field path and the value text, in the
     * table's column order. The viewer is bound to this very list, so it is refilled in place
     * rather than replaced.
     */
    private final List<String[]> results = new ArrayList<>();
    private Text searchText;
    private Button matchCase;
    private Button wholeValue;
    private Label status;
    private TableViewer viewer;

    private SearchTabs(Composite parent, Connection3 connection, String database) {
        super(parent, connection);
        this.database = database;
    }

    public static SearchTabs create(Connection3 connection, String database, String collection, Composite parent) {
        return new SearchTabs(parent, connection, database);
    }

    @Override
    public String getDatabaseName() {
        return database;
    }

    /** Builds the search form and the results table. */
    public void initContent() {
        Composite form = new Composite(this, SWT.NONE);
        form.setLayout(LayoutBuilder.create().columns(5).build());
        form.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        new Label(form, SWT.NONE).setText("Search for:");
        searchText = new Text(form, SWT.BORDER | SWT.SEARCH);
        searchText.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        searchText.addListener(SWT.DefaultSelection, e -> search());
        matchCase = new Button(form, SWT.CHECK);
        matchCase.setText("Match case");
        wholeValue = new Button(form, SWT.CHECK);
        wholeValue.setText("Whole value");
        Button searchButton = new Button(form, SWT.PUSH);
        searchButton.setText("Search");
        searchButton.addListener(SWT.Selection, e -> search());
        status = new Label(this, SWT.NONE);
        status.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        viewer = new TableViewer(this, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION);
        viewer.getTable().setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        viewer.getTable().setHeaderVisible(true);
        String[] titles = {"Collection", "_id", "Field", "Value"};
        for (int i = 0; i < titles.length; i++) {
            int column = i;
            TableViewerColumn col = new TableViewerColumn(viewer, SWT.NONE);
            col.getColumn().setText(titles[i]);
            // The Value column, index 3, gets 400 scaled pixels and the other three get 180 each.
            col.getColumn().setWidth(WidgetUtils.scale(i == 3 ? 400 : 180));
            // The loop index is copied into a per-iteration local, because a lambda can only
            // capture an effectively final variable. Each provider then reads its own cell from
            // the row array.
            col.setLabelProvider(ColumnLabelProvider.createTextProvider(e -> ((String[]) e)[column]));
        }
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        viewer.setInput(results);
        layout(true, true);
    }

    @Override
    public boolean setFocus() {
        // Before initContent has run there is no search field, so focus falls back to the
        // composite.
        return searchText != null ? searchText.setFocus() : super.setFocus();
    }

    private void search() {
        String query = searchText.getText();
        // An empty query does nothing and leaves the earlier results in the table.
        if (query.isEmpty()) {
            return;
        }
        // The options are read here on the UI thread, and the background work uses only these
        // copies.
        boolean caseSensitive = matchCase.getSelection(), whole = wholeValue.getSelection();
        status.setText("Searching...");
        background("Search in " + database, () -> {
            List<String[]> found = new ArrayList<>();
            for (String collection : getConnection().getDatabase(database).listCollectionNames()) {
                for (Document document : getConnection().getDatabase(database).getCollection(collection).find()) {
                    match(collection, String.valueOf(document.get("_id")), "", document, query, caseSensitive, whole, found);
                    // match never adds beyond the cap, so found never exceeds MAX_RESULTS, and the
                    // scan ends as soon as the cap is reached.
                    if (found.size() >= MAX_RESULTS) {
                        return found;
                    }
                }
            }
            return found;
        }, found -> {
            results.clear();
            results.addAll(found);
            viewer.refresh();
            // For example, 1000 matches show "1000+ matching value(s)" and 12 matches show "12
            // matching value(s)".
            status.setText(found.size() + (found.size() >= MAX_RESULTS ? "+" : "") + " matching value(s)");
        });
    }

    private static void match(String collection, String id, String path, Object value, String query, boolean caseSensitive, boolean whole,
            List<String[]> found) {
        if (value instanceof Map<?, ?> map) {
            // Keys are joined with dots, and top-level keys get no leading dot. For example, field
            // address holding city gives "address.city".
            map.forEach((k, v) -> match(collection, id, path.isEmpty() ? String.valueOf(k) : path + "." + k, v, query, caseSensitive, whole, found));
        } else if (value instanceof List<?> list) {
            for (int i = 0; i < list.size(); i++) {
                // Array elements add their index to the path, so the second item of tags becomes
                // "tags.1".
                match(collection, id, path + "." + i, list.get(i), query, caseSensitive, whole, found);
            }
        } else if (found.size() < MAX_RESULTS) {
            // Leaves are compared by String.valueOf, so numbers, dates and null (as "null") match
            // by their text form. The row shows the original text, not the lower-cased one.
            String text = String.valueOf(value), wanted = query;
            if (!caseSensitive) {
                // Both sides are lower-cased with Locale.ROOT, so the result does not depend on
                // the default locale.
                text = text.toLowerCase(Locale.ROOT);
                wanted = wanted.toLowerCase(Locale.ROOT);
            }
            if (whole ? text.equals(wanted) : text.contains(wanted)) {
                found.add(new String[] {collection, id, path, String.valueOf(value)});
            }
        }
    }
}
