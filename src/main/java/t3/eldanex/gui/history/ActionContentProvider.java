/*
 * Supplies a JFace structured viewer with its elements by turning the input, which must be a List,
 * into an array.
 */
package t3.eldanex.gui.history;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;

class ActionContentProvider implements IStructuredContentProvider {
	final CollectionHistoryTab controller;

	ActionContentProvider(CollectionHistoryTab controller) {
		this.controller = controller;
	}

	@Override
	public Object[] getElements(Object inputElement) {
		return ((List) inputElement).toArray();
	}
}
