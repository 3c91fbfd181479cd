/*
 * Shows a finished analysis as a tree of field paths, with columns for occurrence, value types and
 * samples, below the query and projection fields; it also writes the same data as an HTML page.
 * The analysis holds a flat list of dotted paths, and the content provider rebuilds the hierarchy
 * on demand by prefix matching. showAnalysis has to run before the tree is filled or documentation
 * is generated, because both read the analysis field. setConnection and refresh only rewrite the
 * summary line and redraw.
 */
package app.solrinia.analysis;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.text.StringEscapeUtils;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

import app.utils.connman.Connection3;
import t3.solrinia.model.SavedAnalysis;
import t3.solrinia.model.SavedAnalysis.FieldStats;
import t3.utils.FileDialogFilters;
import t3.utils.docking.Alerts;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * The results page of an analysis tab: the field tree with occurrence, types and samples, the
 * query and projection for a re-run, and the documentation export.
 */
final class ResultsPanel extends Composite {
    private final AnalysisTab tab;
    SavedAnalysis analysis;
    final Tree resultsTree;
    private final TreeViewer viewer;
    private final Label summary;
    private final Text queryText;
    private final Text projectionText;
    private Connection3 connection;

    ResultsPanel(AnalysisTab tab) {
        super(tab.resultsContainer, SWT.NONE);
        this.tab = tab;
        // Two columns: text() puts a label in the first and a stretching field in the second,
        // while the summary and the tree span both.
        setLayout(LayoutBuilder.create().columns(2).equalWidth(false).margins(8, 8).build());
        queryText = text("Query:");
        projectionText = text("Projection:");
        summary = new Label(this, SWT.NONE);
        summary.setLayoutData(LayoutDataBuilder.create().span(2, 1).grab(true, false).build());
        viewer = new TreeViewer(this, SWT.BORDER | SWT.FULL_SELECTION);
        resultsTree = viewer.getTree();
        resultsTree.setHeaderVisible(true);
        resultsTree.setLayoutData(LayoutDataBuilder.create().span(2, 1).grab(true, true).build());
        // Shows the last path segment, e.g. "address.city" gives "city"; for a path without a dot,
        // lastIndexOf gives -1, so the whole name is shown.
        column("Field", 240, f -> f.getPath().substring(f.getPath().lastIndexOf('.') + 1));
        column("Occurrence", 90, f -> percent(f.getCount()));
        column("Types", 260, f -> f.getTypes().entrySet().stream().map(e -> e.getKey() + " " + percent(e.getValue()))
                .collect(Collectors.joining(", ")));
        column("Sample values", 300, f -> String.join(", ", f.getSamples()));
        viewer.setContentProvider(new ITreeContentProvider() {
            @Override
            public Object[] getElements(Object input) {
                // Roots are the paths without a dot.
                return analysis.getFields().stream().filter(f -> !f.getPath().contains(".")).toArray();
            }

            @Override
            public Object[] getChildren(Object element) {
                String prefix = ((FieldStats) element).getPath() + ".";
                // Direct children only: for "a", "a.b" qualifies but "a.b.c" does not, because
                // what follows "a." still holds a dot. Each call scans every field.
                return analysis.getFields().stream().filter(f -> f.getPath().startsWith(prefix)
                        && !f.getPath().substring(prefix.length()).contains(".")).toArray();
            }

            @Override
            public Object getParent(Object element) {
                // Parents are not computed; the viewer walks down from the roots.
                return null;
            }

            @Override
            public boolean hasChildren(Object element) {
                return getChildren(element).length > 0;
            }
        });
    }

    private Text text(String label) {
        new Label(this, SWT.NONE).setText(label);
        Text text = new Text(this, SWT.BORDER);
        text.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        return text;
    }

    private void column(String title, int width, Function<FieldStats, String> text) {
        TreeViewerColumn column = new TreeViewerColumn(viewer, SWT.LEFT);
        column.getColumn().setText(title);
        column.getColumn().setWidth(width);
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return text.apply((FieldStats) element);
            }
        });
    }

    /** The share of the analysed documents, e.g. "25.0%". */
    private String percent(long count) {
        // Divides by the processed document count, e.g. 1 of 3 gives "33.3%". A processed count of
        // zero gives "-" instead of a division, and a count above the processed count is capped at
        // 100.0%.
        return analysis.getProcessedCount() == 0 ? "-" : String.format("%.1f%%", Math.min(100.0, 100.0 * count / analysis.getProcessedCount()));
    }

    void showAnalysis(SavedAnalysis analysis) {
        this.analysis = analysis;
        queryText.setText(analysis.getQuery());
        projectionText.setText(analysis.getProjection());
        // setInput makes the viewer ask the content provider for roots, so the field must be
        // assigned first.
        viewer.setInput(analysis);
        refresh();
    }

    void setConnection(Connection3 connection) {
        this.connection = connection;
        refresh();
    }

    /** Updates the summary and the tree. */
    void refresh() {
        if (analysis == null) {
            return;
        }
        // The connection part appears only after setConnection has supplied one.
        summary.setText(analysis.getProcessedCount() + " documents of " + analysis.getDatabaseName() + "." + analysis.getCollectionName()
                + " analysed" + (connection == null ? "" : " on " + connection.getConnectionName()));
        viewer.refresh();
        layout(true);
    }

    Text getQueryText() {
        return queryText;
    }

    Text getProjectionText() {
        return projectionText;
    }

    /** Writes an HTML page that documents the schema: every field with its occurrence, types and samples. */
    void generateDocumentation() {
        String file = new Alerts(getShell(), "Save schema documentation").withFilters(FileDialogFilters.ALL_FILES)
                .fileName(analysis.getDatabaseName() + "_" + analysis.getCollectionName() + "_schema.html").open();
        // A null result means no file was chosen, and nothing is written.
        if (file == null) {
            return;
        }
        // Every value taken from the analysis goes through escape, so names or samples holding
        // HTML characters can't break the markup; the percent strings hold only digits, a dot, a
        // percent sign or a dash.
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>Schema of ")
                .append(escape(analysis.getCollectionName())).append("</title></head><body><h1>")
                .append(escape(analysis.getDatabaseName() + "." + analysis.getCollectionName())).append("</h1><p>Connection: ")
                .append(escape(tab.analysisService.getConnectionName(analysis.getConnectionId()))).append("<br>Documents analysed: ")
                .append(analysis.getProcessedCount()).append("<br>Query: ").append(escape(analysis.getQuery()))
                .append("<br>Projection: ").append(escape(analysis.getProjection()))
                .append("</p><table border=\"1\"><tr><th>Field</th><th>Occurrence</th><th>Types</th><th>Sample values</th></tr>");
        // Rows follow the flat order of getFields, one per path, not the tree's nesting.
        for (FieldStats field : analysis.getFields()) {
            html.append("<tr><td>").append(escape(field.getPath())).append("</td><td>").append(percent(field.getCount()))
                    .append("</td><td>").append(escape(field.getTypes().entrySet().stream()
                            .map((Map.Entry<String, Long> e) -> e.getKey() + " " + percent(e.getValue())).collect(Collectors.joining(", "))))
                    .append("</td><td>").append(escape(String.join(", ", field.getSamples()))).append("</td></tr>");
        }
        html.append("</table></body></html>");
        try {
            // Files.write creates or overwrites the file; an I/O failure is reported in a dialog
            // rather than thrown.
            Files.write(Paths.get(file), html.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            MessageDialogs.showError(getShell(), "Generate Documentation", "Couldn't write " + file, e);
        }
    }

    private static String escape(String text) {
        // Null becomes empty text, so a missing query or projection prints as nothing.
        return StringEscapeUtils.escapeHtml4(text == null ? "" : text);
    }
}
