/*
 * Keeps the "Remove weight" tool in step with the weights table: after each table selection it is
 * enabled only when getSelectedWeight finds exactly one selected row holding a Field2.
 */
package t3.eldanex.gui.index.editor;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.docking.WidgetUtils;

class RemoveButtonUpdater extends SelectionAdapter {

    final ToolItem removeButton;

    final TextIndexOptions owner;
    RemoveButtonUpdater(TextIndexOptions textIndexOptions, ToolItem deleteTool) {
        this.owner = textIndexOptions;
        this.removeButton = deleteTool;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // The tool may already be disposed, for example after a read-only refresh disposes the
        // weight row.
        if (!WidgetUtils.isDisposed(removeButton)) {
            removeButton.setEnabled(null != owner.getSelectedWeight());
        }
    }
}
