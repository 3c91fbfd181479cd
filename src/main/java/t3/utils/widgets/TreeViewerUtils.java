package t3.utils.widgets;

import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * Expands or collapses tree viewer elements with all levels below them.
 */
public final class TreeViewerUtils {

    private TreeViewerUtils() {
    }

    /** Expands the selected elements, or all elements when selectedOnly is false, fully. */
    public static void expandRecursively(final TreeViewer viewer, final boolean selectedOnly) {
        if (!selectedOnly) {
            viewer.expandAll();
            return;
        }
        for (final Object element : ((IStructuredSelection) viewer.getSelection()).toList()) {
            viewer.expandToLevel(element, AbstractTreeViewer.ALL_LEVELS);
        }
    }

    /** Collapses the selected elements, or all elements when selectedOnly is false, with their children. */
    public static void collapseRecursively(final TreeViewer viewer, final boolean selectedOnly) {
        if (!selectedOnly) {
            viewer.collapseAll();
            return;
        }
        for (final Object element : ((IStructuredSelection) viewer.getSelection()).toList()) {
            viewer.collapseToLevel(element, AbstractTreeViewer.ALL_LEVELS);
        }
    }
}
