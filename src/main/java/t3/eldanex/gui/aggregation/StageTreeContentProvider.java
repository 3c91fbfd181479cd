/*
 * Content provider for the stage tree. The viewer input must be an Object array holding the
 * top-level elements, and only Stage objects have children, taken from their child list. Any other
 * input or parent yields an empty array. Parents are never reported, so the viewer cannot walk
 * upward from an element.
 */
package t3.eldanex.gui.aggregation;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class StageTreeContentProvider implements ITreeContentProvider {
	@Override
	public Object[] getElements(Object inputElement) {
		return inputElement instanceof Object[] ? (Object[]) inputElement : new Object[0];
	}


	@Override
	public Object[] getChildren(Object parentElement) {
		return parentElement instanceof Stage ? ((Stage) parentElement).getChildren().toArray() : new Object[0];
	}


	@Override
	public Object getParent(Object element) {
		// Returning null means no element ever reports a parent.
		return null;
	}


	@Override
	public boolean hasChildren(Object element) {
		// This matches getChildren, so only stages with a non-empty child list get an expand
		// arrow.
		return element instanceof Stage && !((Stage) element).getChildren().isEmpty();
	}


	@Override
	public void dispose() {
	}


	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
