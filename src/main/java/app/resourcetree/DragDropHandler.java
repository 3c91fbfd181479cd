package app.resourcetree;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTargetListener;

/**
 * Drag and drop within one resource tree: the payload starts with the tree's prefix, so items
 * are only dropped into the tree they came from.
 */
public class DragDropHandler {

	final String prefix;
	final TreeViewer viewer;
	private final NodeDragSource dragListener = new NodeDragSource(this);
	private final NodeDropTarget dropListener;

	public DragDropHandler(String prefix, TreeViewer viewer) {
		this.prefix = prefix;
		this.viewer = viewer;
		this.dropListener = new NodeDropTarget(this, viewer);
	}

	public DragSourceListener getDragListener() {
		return dragListener;
	}

	public DropTargetListener getDropListener() {
		return dropListener;
	}
}
