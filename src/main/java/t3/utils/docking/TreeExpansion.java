/*
 * Acts on every element of the viewer's selection, which must be a structured selection.
 */
package t3.utils.docking;

import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Expands or collapses the selected nodes of a tree viewer, one level or all levels.
 */
public final class TreeExpansion {

    private TreeExpansion() {
    }

    public static void expand(AbstractTreeViewer viewer, boolean recursive) {
        for (Object element : ((IStructuredSelection) viewer.getSelection()).toList()) {
            // Non-recursive expansion opens one level, showing the element's children but none of
            // theirs.
            viewer.expandToLevel(element, recursive ? AbstractTreeViewer.ALL_LEVELS : 1);
        }
    }

    public static void collapse(AbstractTreeViewer viewer, boolean recursive) {
        for (Object element : ((IStructuredSelection) viewer.getSelection()).toList()) {
            // Recursive collapse closes every level below; the plain branch closes only the
            // element itself, leaving its descendants' expanded state as it was.
            if (recursive) viewer.collapseToLevel(element, AbstractTreeViewer.ALL_LEVELS);
            else viewer.setExpandedState(element, false);
        }
    }
}
