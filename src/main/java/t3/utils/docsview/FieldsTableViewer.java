package t3.utils.docsview;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.widgets.Table;

/**
 * A table viewer over rows of fields whose cells are edited in place; an edit in progress is
 * applied before the input changes. Selection can be switched off while the rows are rebuilt, so
 * that listeners can ignore the selection changes this causes.
 */
public class FieldsTableViewer extends TableViewer {

    private TableViewerFocusCellManager focusCellManager;
    private boolean selectionEnabled = true;

    public FieldsTableViewer(final Table table) {
        super(table);
    }

    /**
     * Remembers the focus cell manager already attached to this viewer (the manager attaches
     * itself when it is created), so that the focused cell can be asked for.
     */
    public void setFocusCellManager(final TableViewerFocusCellManager manager) {
        this.focusCellManager = manager;
    }

    /**
     * The focused cell, or null when no focus cell manager was set or no cell has focus.
     */
    public ViewerCell getFocusCell() {
        return focusCellManager == null ? null : focusCellManager.getFocusCell();
    }

    public boolean isSelectionEnabled() {
        return selectionEnabled;
    }

    public void setSelectionEnabled(final boolean enabled) {
        this.selectionEnabled = enabled;
    }

    @Override
    protected void inputChanged(final Object input, final Object oldInput) {
        if (isCellEditorActive()) {
            applyEditorValue();
        }
        final boolean wasEnabled = selectionEnabled;
        selectionEnabled = false;
        try {
            super.inputChanged(input, oldInput);
        } finally {
            selectionEnabled = wasEnabled;
        }
    }
}
