package t3.eldanex.gui.intellishell.tab;

import org.eclipse.swt.widgets.Composite;

/**
 * The area of the overview holding the unit tree; focusing it focuses the tree.
 */
class UnitToolBar extends Composite {

    final IntelliShellScriptTab tab;

    UnitToolBar(IntelliShellScriptTab tab, Composite parent, int style) {
        super(parent, style);
        this.tab = tab;
    }

    @Override
    public boolean setFocus() {
        return tab.treeViewer != null ? tab.treeViewer.getTree().setFocus() : super.setFocus();
    }
}
