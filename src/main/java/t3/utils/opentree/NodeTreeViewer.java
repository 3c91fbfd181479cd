package t3.utils.opentree;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Tree viewer of tree nodes. In a tree with check boxes an item that isCheckable refuses can't be
 * checked.
 */
public class NodeTreeViewer extends TreeViewer {

    public NodeTreeViewer(Composite parent) {
        this(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
    }

    public NodeTreeViewer(Composite parent, int style) {
        this(new Tree(parent, style));
    }

    public NodeTreeViewer(Tree tree) {
        super(tree);
        tree.addListener(SWT.Selection, e -> {
            if (e.detail == SWT.CHECK && e.item instanceof TreeItem item && item.getChecked() && !isCheckable(item)) {
                item.setChecked(false);
                e.doit = false;
            }
        });
    }

    public boolean isCheckable(TreeItem item) {
        return item.getData() != null;
    }
}
