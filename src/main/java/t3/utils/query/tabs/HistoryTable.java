/*
 * Shows history entries in a two-column JFace table and wires it to the owning tab: a search field
 * placed in a separate header composite reports each text change through notifyStatus, and
 * selection changes go to the item handler. Selecting an entry passes the first selected item to
 * onItemChosen and refreshes the tab's state; clearing the selection calls onSelectionCleared. A
 * double click loads the selection like the Load button. Filter lets the tab set the search text
 * and rerun the search.
 */
package t3.utils.query.tabs;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

import t3.eldanex.gui.bookmark.HistoryItem;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;

/**
 * Table of history entries (query text and run time) with a search field placed in the header.
 * Typing in the field asks the owning tab to search the history again.
 */
public class HistoryTable implements QuerySelection {

    /**
     * The formatter has to carry a zone because an Instant has no date fields of its own; the
     * system zone shows times in the user's local time.
     */
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
            .withZone(ZoneId.systemDefault());

    private final TableViewer viewer;
    private final Filter filter;

    /** The search field of the header. */
    public static class Filter {
        private final Text text;

        Filter(Text text) {
            this.text = text;
        }

        public void setFilterText(String value) {
            text.setText(value);
        }

        public void applyFilter() {
            // Sends a Modify event by hand so the search listener runs again with the current
            // text, even when the text did not change.
            text.notifyListeners(SWT.Modify, null);
        }
    }

    public HistoryTable(Composite parent, QueryManagerTab tab, ItemActionHandler handler, List<String> titles,
                        QueryTabActions actions, Composite header) {
        // The field goes into the caller's header composite, not into parent with the table.
        Text search = new Text(header, SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
        search.setMessage("Search " + QueryManagerTab.getQueryType(tab).plural());
        search.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        // The false argument is passed on every keystroke; the search itself is done by the tab.
        search.addModifyListener(e -> actions.notifyStatus(search.getText(), false));
        filter = new Filter(search);

        Table table = (Table) WidgetFactory.TABLE.create(parent);
        table.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        table.setHeaderVisible(true);
        viewer = new TableViewer(table);
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        // titles needs at least two entries, one per column.
        addColumn(titles.get(0), 500, new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                // Collapses each whitespace run to one space so a multi-line query fits one row,
                // e.g. "find({\n  a: 1 })" shows as "find({ a: 1 })".
                return String.valueOf(element).replaceAll("\\s+", " ");
            }
        });
        addColumn(titles.get(1), 200, new HistoryTextLabelProvider(this));
        viewer.addSelectionChangedListener(e -> {
            if (isEmpty()) {
                handler.onSelectionCleared();
            } else {
                // With several rows selected, only the first is reported to the handler.
                handler.onItemChosen((HistoryItem) getSelectedQueries().get(0));
                actions.refreshState();
            }
        });
        // A double click loads the entry just as the dialog's Load button does.
        viewer.addDoubleClickListener(e -> actions.loadSelected());
    }

    private void addColumn(String title, int width, ColumnLabelProvider provider) {
        TableViewerColumn column = new TableViewerColumn(viewer, SWT.LEFT);
        column.getColumn().setText(title);
        column.getColumn().setWidth(width);
        column.setLabelProvider(provider);
    }

    public void setItems(List items) {
        viewer.setInput(items);
    }

    public Filter getFilter() {
        return filter;
    }

    /** Clears the selection, e.g. after the history was emptied. */
    public void close() {
        // Setting a selection on a disposed table throws, so nothing is done once the widgets are
        // gone.
        if (!viewer.getTable().isDisposed()) {
            viewer.setSelection(StructuredSelection.EMPTY);
        }
    }

    public String formatTimestamp(Instant timestamp) {
        // A missing timestamp shows as an empty cell instead of failing in the formatter.
        return timestamp == null ? "" : FORMAT.format(timestamp);
    }

    public List getSelectedItems() {
        return viewer.getStructuredSelection().toList();
    }

    @Override
    public boolean isEmpty() {
        return viewer.getStructuredSelection().isEmpty();
    }

    @Override
    public List getSelectedQueries() {
        // The table holds only history entries, so the selected queries are the selected items.
        return getSelectedItems();
    }
}
