package t3.eldanex.gui.editor;

import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;

import t3.eldanex.mongodb.shell.layout.SplitWeights;

/**
 * Stores the split between editor and side pane when the side pane is resized.
 */
class ControlResizeListener extends ControlAdapter {

    final ShellQueryEditor editor;

    ControlResizeListener(ShellQueryEditor editor) {
        this.editor = editor;
    }

    @Override
    public void controlResized(ControlEvent e) {
        if (!editor.splitPane.isDisposed() && editor.splitPane.getWeights().length == 2) {
            SplitWeights.store(editor.settingsKey, editor.splitPane.getWeights());
        }
    }
}
