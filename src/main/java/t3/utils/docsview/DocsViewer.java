package t3.utils.docsview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;

import t3.eldanex.gui.documents.DocumentEditHandler;
import t3.utils.settings.Options;
import t3.utils.settings.ViewMode;

/**
 * The documents view of a results tab: its context menu comes from the tab, and changes go to the
 * tab's handler.
 */
public class DocsViewer extends DocumentsView {

    public DocsViewer(final Composite parent, final DocsViewerStyle style, final DocsProvider owner, final DocumentEditHandler handler) {
        super(parent, style == DocsViewerStyle.DEFAULT ? SWT.BORDER : SWT.NONE, handler);
        setMenuFiller(owner::fillMenu);
    }

    /**
     * Sets whether values may be changed, whether the tree shows the type column, whether the
     * table draws grid lines, the view to show and the display options.
     */
    public void configure(final boolean editable, final boolean showTypes, final boolean gridLines, final ViewMode mode, final Options options) {
        setEditable(editable);
        tree.getTree().getColumn(2).setWidth(showTypes ? 110 : 0);
        table.getTable().setLinesVisible(gridLines);
        this.options = options;
        setViewType(DocViewType.of(mode));
    }

    /** Adds a listener told when the selection changes, so the owner can update its page actions. */
    public void addPageListener(final Listener listener) {
        addSelectionListener(listener);
    }

    /** Sets the collection of the documents, so the column list offered by the search follows it. */
    public void updateColumns(final String collection) {
        setCollectionName(collection);
    }
}
