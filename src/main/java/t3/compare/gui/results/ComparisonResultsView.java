/*
 * Shows a comparison's outcome in three parts: a wrapping label for the summary text and
 * per-status counts, a paged table of DocumentDiff rows, and two document panes for the selected
 * row's source and target documents. Callers fill it with setSources or setComparison, setRows,
 * setSummary and setDetails. The table changes only when showPage runs, which slices the row list
 * into pages of PAGE_SIZE. A selection change in the table calls showSelected, which loads the
 * row's two documents into the panes using the shared connection and the source and target
 * collections. Row background colours are created on first use, one per status, and disposed with
 * the view.
 */
package t3.compare.gui.results;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bson.Document;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import app.utils.connman.Connection3;
import t3.compare.model.AnalysisService;
import t3.compare.model.ComparisonItem;
import t3.compare.model.DocumentDiff;
import t3.compare.ui.DiffStatus;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.SplitPane;
import t3.utils.docking.WidgetUtils;
import t3.utils.docsview.DocumentsView;
import t3.utils.docsview.ViewMode;

/**
 * The results of a comparison: a summary, a page of the documents that are not equal with their
 * status and differing fields, and the source and target documents of the selected row.
 */
public class ComparisonResultsView extends Composite {

    /**
     * Rows per table page; showPage derives the page count and the slice bounds from it.
     */
    private static final int PAGE_SIZE = 50;

    private final Label summary;
    private final TableViewer table;
    private final Label pageLabel;
    private final Button previous;
    private final Button next;
    private final DocumentsView sourceView;
    private final DocumentsView targetView;
    private final Label sourceLabel;
    private final Label targetLabel;
    /**
     * One Color per status, created on first use by the column label providers and disposed by the
     * dispose listener added in the constructor.
     */
    private final Map<DiffStatus, Color> colors = new EnumMap<>(DiffStatus.class);
    /**
     * The full row list; only one page of it is handed to the table at a time.
     */
    private List<DocumentDiff> rows = new ArrayList<>();
    /**
     * Count shown after "of" in the page label; it is set by setRows and setConflicts and is read
     * apart from rows.size().
     */
    private int total;
    /**
     * Zero-based index of the page shown, kept in range by showPage.
     */
    private int page;
    private Connection3 connection;
    /**
     * Source and target collections; while they are null, show leaves the panes' source as it is.
     */
    private AnalysisService source;
    private AnalysisService target;

    public ComparisonResultsView(Composite parent, ViewMode mode, Connection3 connection, ComparisonItem comparison, boolean showSummary,
            boolean showDocuments) {
        super(parent, SWT.NONE);
        this.connection = connection;
        setLayout(LayoutBuilder.create().margins(5, 5).build());
        summary = new Label(this, SWT.WRAP);
        summary.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        summary.setVisible(showSummary);
        SplitPane split = new SplitPane(this, SWT.VERTICAL);
        split.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        Composite top = new Composite(split, SWT.NONE);
        top.setLayout(LayoutBuilder.fillDefaults().columns(3).build());
        table = new TableViewer(top, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION);
        table.getTable().setHeaderVisible(true);
        table.getTable().setLayoutData(LayoutDataBuilder.create().grab(true, true).span(3, 1).build());
        table.setContentProvider(ArrayContentProvider.getInstance());
        // Serialises the key inside a one-field document and strips the wrapper, so any key type
        // shows as its JSON: key 5 gives {"k": 5}, which becomes 5.
        addColumn("Key", 220, diff -> new Document("k", diff.getKey()).toJson().replaceAll("^\\{\"k\": |}$", ""));
        addColumn("Status", 170, diff -> diff.getStatus().getLabel());
        addColumn("Differing fields", 360, diff -> String.join(", ", diff.getFields()));
        table.addSelectionChangedListener(e -> showSelected());
        previous = new Button(top, SWT.PUSH);
        previous.setText("<");
        // showPage clamps out-of-range numbers, so the buttons need no bounds check of their own.
        previous.addListener(SWT.Selection, e -> showPage(page - 1));
        next = new Button(top, SWT.PUSH);
        next.setText(">");
        next.addListener(SWT.Selection, e -> showPage(page + 1));
        pageLabel = new Label(top, SWT.NONE);
        pageLabel.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());

        Composite documents = new Composite(split, SWT.NONE);
        documents.setLayout(LayoutBuilder.fillDefaults().columns(2).equalWidth(true).build());
        sourceLabel = new Label(documents, SWT.NONE);
        targetLabel = new Label(documents, SWT.NONE);
        sourceView = new DocumentsView(documents, null);
        targetView = new DocumentsView(documents, null);
        for (DocumentsView view : List.of(sourceView, targetView)) {
            view.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
            view.setViewType(mode.toType());
        }
        if (!showDocuments) {
            // Without documents, the top part fills the whole split and the document panes stay
            // hidden.
            split.setMaximizedControl(top);
        }
        // Must come after sourceLabel and targetLabel are created, because setSources writes to
        // both.
        setComparison(comparison);
        addDisposeListener(e -> colors.values().forEach(Color::dispose));
    }

    /**
     * Adds a table column whose text comes from the given function and whose background is the
     * colour of the row's status.
     */
    private void addColumn(String title, int width, Function<DocumentDiff, String> text) {
        TableViewerColumn column = new TableViewerColumn(table, SWT.NONE);
        column.getColumn().setText(title);
        column.getColumn().setWidth(WidgetUtils.scale(width));
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return text.apply((DocumentDiff) element);
            }

            @Override
            public Color getBackground(Object element) {
                // Colours are cached by status, so each is allocated once for the display rather
                // than once per cell.
                return colors.computeIfAbsent(((DocumentDiff) element).getStatus(), status -> new Color(getDisplay(), status.getColor()));
            }
        });
    }

    public void setConnection(Connection3 connection) {
        this.connection = connection;
    }

    public void setComparison(ComparisonItem comparison) {
        if (comparison != null) {
            setSources(comparison.getLeft(), comparison.getRight());
        }
    }

    public void setSources(AnalysisService source, AnalysisService target) {
        this.source = source;
        this.target = target;
        sourceLabel.setText("Source: " + source.getDatabase() + "." + source.getCollection());
        targetLabel.setText("Target: " + target.getDatabase() + "." + target.getCollection());
    }

    /**
     * Replaces the rows and the total but leaves the table unchanged; call showPage to display
     * them.
     */
    public void setRows(List<DocumentDiff> rows) {
        this.rows = rows;
        total = rows.size();
    }

    /** The documents that are not equal; their count is shown with the pages. */
    public void setConflicts(List<DocumentDiff> conflicts) {
        total = conflicts.size();
    }

    public void setSummary(String text) {
        summary.setText(text);
        layout(true);
    }

    public void setDetails(Map<DiffStatus, Long> details) {
        // One tooltip line per status, such as "Differing: 3", in the map's iteration order.
        summary.setToolTipText(details.entrySet().stream().map(e -> e.getKey().getLabel() + ": " + e.getValue()).collect(Collectors.joining("\n")));
    }

    public void showPage(int number) {
        // Ceiling division with a minimum of 1: 120 rows give (120 + 49) / 50 = 3 pages, and no
        // rows still give 1 page, so page 0 stays valid.
        int pages = Math.max(1, (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Clamps to 0..pages-1; asking for page 5 of 3 shows page 2, which holds rows 100 to 119.
        page = Math.max(0, Math.min(number, pages - 1));
        int from = page * PAGE_SIZE;
        int to = Math.min(rows.size(), from + PAGE_SIZE);
        table.setInput(rows.subList(from, to).toArray());
        previous.setEnabled(page > 0);
        next.setEnabled(page < pages - 1);
        // For page 2 of 120 rows the label reads "101-120 of " followed by total.
        pageLabel.setText(rows.isEmpty() ? "All compared documents are equal" : (from + 1) + "-" + to + " of " + total + " documents that are not equal");
        pageLabel.getParent().layout(true);
        // Refreshes the document panes from whatever the table now selects.
        showSelected();
    }

    /** The rows selected in the table. */
    public List<DocumentDiff> getSelectedRows() {
        // Unchecked conversion; showPage only ever gives the table elements of the DocumentDiff
        // row list.
        return table.getStructuredSelection().toList();
    }

    private void showSelected() {
        Object selected = table.getStructuredSelection().getFirstElement();
        // An empty selection, or anything that is not a DocumentDiff, clears both panes.
        DocumentDiff diff = selected instanceof DocumentDiff ? (DocumentDiff) selected : null;
        show(sourceView, source, diff == null ? null : diff.getSource());
        show(targetView, target, diff == null ? null : diff.getTarget());
    }

    private void show(DocumentsView view, AnalysisService side, Document document) {
        // Without a side, the pane keeps its earlier source and only its documents change.
        if (side != null) {
            view.setSource(connection, side.getDatabase(), side.getCollection());
        }
        // Shows the one document, or an empty list when that side has none, as in source-only and
        // target-only rows.
        view.setDocuments(document == null ? List.of() : List.of(document));
    }
}
