package t3.utils.export.gui.incremental;

import org.eclipse.swt.widgets.Composite;

/**
 * The overview area that holds the unit table and takes dropped tree nodes; it hands its focus to
 * the table.
 */
class KeymapTreeProvider extends Composite {

    private final ResultsPanel owner;

    KeymapTreeProvider(ResultsPanel owner, Composite parent, int style) {
        super(parent, style);
        this.owner = owner;
    }

    @Override
    public boolean setFocus() {
        return owner.unitViewer == null ? super.setFocus() : owner.unitViewer.getTree().setFocus();
    }
}
