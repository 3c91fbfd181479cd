package t3.utils.gui;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.swt.widgets.Tree;

/**
 * A checkbox tree viewer over a tree widget made elsewhere with SWT.CHECK.
 */
public class CheckboxTreeViewerImpl extends CheckboxTreeViewer {

    public CheckboxTreeViewerImpl(Tree tree) {
        super(tree);
    }
}
