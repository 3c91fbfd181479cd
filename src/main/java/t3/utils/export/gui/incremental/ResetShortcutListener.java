package t3.utils.export.gui.incremental;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

/**
 * The question asked when a unit would take the clipboard from another unit.
 */
class ResetShortcutListener extends MessageDialog {

    ResetShortcutListener(ResultsPanel owner, Shell shell, String title, Image image, String message, int kind,
            String[] labels, int defaultIndex) {
        super(shell, title.isEmpty() ? owner.getTaskEditor().getTaskName() == null ? "Export" : owner.getTaskEditor()
                .getTaskName() : title, image, message, kind, defaultIndex, labels);
    }
}
