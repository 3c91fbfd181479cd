package t3.utils.opentree;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * A view of the connection tree: a tree of the open connections with their databases and folders,
 * a context menu the subclass fills, and opening of the selected node on double click or Enter.
 */
public abstract class BaseTreeView extends Composite {

    protected final Tree tree;
    protected final NodeTreeViewer treeViewer;

    protected BaseTreeView(Composite parent) {
        super(parent, SWT.NONE);
        setLayout(new FillLayout());
        tree = new Tree(this, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        treeViewer = new NodeTreeViewer(tree);
        treeViewer.setContentProvider(new ConnectionTreeContentProvider(treeViewer, ConnectionTreeContentProvider.SHOW_INDEXES
                | ConnectionTreeContentProvider.SHOW_GRIDFS | ConnectionTreeContentProvider.SHOW_REPLICAS | ConnectionTreeContentProvider.SHOW_BUCKETS));
        treeViewer.setLabelProvider(new DelegatingStyledCellLabelProvider(new ConnectionTreeLabelProvider()));
        Menu menu = new Menu(tree);
        menu.addListener(SWT.Show, e -> populateMenu(menu));
        tree.setMenu(menu);
        tree.addListener(SWT.DefaultSelection, e -> openSelected());
    }

    /** Fills the context menu for the current selection. */
    protected abstract void populateMenu(Menu menu);

    /** Opens a node, e.g. a collection in a tab. */
    protected abstract void openObject(Object item);

    public void openSelected() {
        Object item = treeViewer.getStructuredSelection().getFirstElement();
        if (item != null) {
            openObject(item);
        }
    }

    public Tree getTree() {
        return tree;
    }

    public NodeTreeViewer getTreeViewer() {
        return treeViewer;
    }

    public Control getControl() {
        return this;
    }

    public TreeItem[] getSelection() {
        return tree.getSelection();
    }

    /** Selects the node, or nothing for null, and shows it when reveal is set. */
    public void select(Object node, boolean reveal) {
        treeViewer.setSelection(node == null ? StructuredSelection.EMPTY : new StructuredSelection(node), reveal);
    }

    public boolean hasFocus() {
        return tree.isFocusControl();
    }
}
