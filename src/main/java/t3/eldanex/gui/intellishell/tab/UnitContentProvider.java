/*
 * Shows the tree input, which must be a List, as top-level rows with no children and no parents;
 * the tab passed to the constructor is not kept.
 */
package t3.eldanex.gui.intellishell.tab;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * The units of a script tab as a flat tree.
 */
class UnitContentProvider implements ITreeContentProvider {

    UnitContentProvider(IntelliShellScriptTab tab) {
    }

    @Override
    public Object[] getElements(Object input) {
        return ((List) input).toArray();
    }

    @Override
    public Object[] getChildren(Object parent) {
        // No unit has children, so the tree stays one level deep.
        return new Object[0];
    }

    @Override
    public Object getParent(Object element) {
        return null;
    }

    @Override
    public boolean hasChildren(Object element) {
        return false;
    }
}
