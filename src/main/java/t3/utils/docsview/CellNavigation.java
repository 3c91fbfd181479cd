package t3.utils.docsview;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.FocusCellOwnerDrawHighlighter;

/**
 * Marks the focused cell of a table whose cells are edited in place, so that keyboard navigation
 * between cells shows which cell an edit would start in. Pass it to a TableViewerFocusCellManager.
 */
public class CellNavigation extends FocusCellOwnerDrawHighlighter {

    public CellNavigation(final ColumnViewer viewer) {
        super(viewer);
    }
}
