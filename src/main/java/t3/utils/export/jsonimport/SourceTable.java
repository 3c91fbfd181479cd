/*
 * Builds an editable table of import sources over a list owned by the caller, with one column per
 * aspect of each entry. Each column is set up by column(), which adds a label provider. When given
 * a setter, it also adds editing support that writes into the entry, redraws its row and calls
 * onChanged. Removal is left to the caller: Delete only runs onRemove, which can find the rows
 * through getSelectedIndices, and refresh redraws after the list changes.
 */
package t3.utils.export.jsonimport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.utils.export.InsertMode;

/**
 * The JSON sources of an import: source, target database and collection, and insert mode; the
 * last three are edited in place. Delete removes the selected rows.
 */
class SourceTable extends Composite {

    private final TableViewer viewer;
    private final Runnable onChanged;

    SourceTable(Composite parent, List<ImportSource> entries, Runnable onChanged, Runnable onRemove) {
        super(parent, SWT.NONE);
        this.onChanged = onChanged;
        TableColumnLayout layout = new TableColumnLayout();
        setLayout(layout);
        viewer = new TableViewer(this, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION);
        viewer.getTable().setHeaderVisible(true);
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        // Combo labels in InsertMode.values() order, so a chosen combo index is also that mode's
        // ordinal.
        String[] modes = Arrays.stream(InsertMode.values()).map(InsertMode::toLongDescription).toArray(String[]::new);
        // Source has no setter or editor, so column() returns before adding editing support and
        // this column stays read-only.
        column(layout, "Source", 40, s -> s.getSettings().toString(), null, null);
        column(layout, "Database", 20, ImportSource::getDatabase, (s, v) -> s.database = (String) v,
                new TextCellEditor(viewer.getTable()));
        column(layout, "Collection", 20, ImportSource::getCollection, (s, v) -> s.collection = (String) v,
                new TextCellEditor(viewer.getTable()));
        // The combo hands back an Integer index; for example, index 1 maps back to
        // InsertMode.values()[1], the second label in modes.
        column(layout, "Insertion mode", 20, s -> s.getInsertMode().toLongDescription(),
                (s, v) -> s.insertMode = InsertMode.values()[(Integer) v], new ComboBoxCellEditor(viewer.getTable(), modes, SWT.READ_ONLY));
        // Only the Delete key is handled here; the caller decides which rows go.
        viewer.getTable().addListener(SWT.KeyDown, e -> {
            if (e.keyCode == SWT.DEL) {
                onRemove.run();
            }
        });
        // Changes the owner makes to this list show only after refresh().
        viewer.setInput(entries);
    }

    private void column(TableColumnLayout layout, String title, int weight, Function<ImportSource, String> text,
            BiConsumer<ImportSource, Object> setter, CellEditor editor) {
        TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
        column.getColumn().setText(title);
        // Weights are relative: 40, 20, 20 and 20 give Source two fifths of the table width.
        layout.setColumnData(column.getColumn(), new ColumnWeightData(weight));
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return text.apply((ImportSource) element);
            }
        });
        if (setter == null) {
            return;
        }
        column.setEditingSupport(new EditingSupport(viewer) {
            @Override
            protected CellEditor getCellEditor(Object element) {
                return editor;
            }

            @Override
            protected boolean canEdit(Object element) {
                return true;
            }

            @Override
            protected Object getValue(Object element) {
                // Combo cells edit by index, so they get the entry's mode ordinal; text cells
                // start from the text the column displays.
                return editor instanceof ComboBoxCellEditor ? ((ImportSource) element).getInsertMode().ordinal()
                        : text.apply((ImportSource) element);
            }

            @Override
            protected void setValue(Object element, Object value) {
                setter.accept((ImportSource) element, value);
                // Redraws only the edited row; onChanged then tells the owner that an entry
                // changed.
                viewer.update(element, null);
                onChanged.run();
            }
        });
    }

    /** The indices of the selected rows, in table order. */
    List<Integer> getSelectedIndices() {
        List<Integer> indices = new ArrayList<>();
        for (int index : viewer.getTable().getSelectionIndices()) {
            indices.add(index);
        }
        // Ascending order. A caller removing entries by these indices should go from the highest
        // down, so earlier removals don't shift later indices.
        indices.sort(null);
        return indices;
    }

    void refresh() {
        viewer.refresh();
    }

    void addSelectionChangedListener(ISelectionChangedListener listener) {
        viewer.addSelectionChangedListener(listener);
    }
}
