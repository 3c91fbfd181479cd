/*
 * Supplies a JFace tree viewer with a hierarchy of action categories and actions, reading the
 * visible categories and actions from the owning KeymapPreferences on every call. Root elements
 * are visible categories with no parent. A category's children are its visible subcategories
 * followed by its visible actions, and getParent follows the same links back up.
 */
package t3.utils.gui.preferences;

import org.apache.commons.lang3.ArrayUtils;
import org.eclipse.jface.viewers.ITreeContentProvider;

import t3.utils.shortcuts.Action2;
import t3.utils.actions.ActionCategory;

public class ActionTreeContentProvider implements ITreeContentProvider {
	
	final KeymapPreferences owner;
	
	public ActionTreeContentProvider(KeymapPreferences owner) {
		this.owner = owner;
	}

	@Override
	public Object[] getChildren(Object element) {
		// Children are matched to the category by reference (==), so they only match the exact
		// instance the owner returns. Subcategories come before actions in the result, and any
		// non-category element, such as an action, gets an empty array.
		if (element instanceof ActionCategory)
			return ArrayUtils.addAll(
					owner.getVisibleCategories().stream().filter(x -> x.getParent() == element).toArray(),
					owner.getVisibleActions()   .stream().filter(x -> x.getCategory() == element).toArray());

		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof Action2) {
			return ((Action2)element).getCategory();
		} else if (element instanceof ActionCategory) {
			return ((ActionCategory)element).getParent();
		} else {
			return null;
		}
	}

	@Override
	public boolean hasChildren(Object element) {
		// Every category reports children even when filtering leaves it empty, so the viewer may
		// offer to expand a category that then shows nothing.
		return element instanceof ActionCategory;
	}

	@Override
	public Object[] getElements(Object inputElement) {
		return owner.getVisibleCategories().stream()
				.filter(x -> x.getParent() == null)
				.toArray(ActionCategory[]::new);
	}
}
