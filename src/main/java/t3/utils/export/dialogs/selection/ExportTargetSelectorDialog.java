/*
 * Reuses CollectionTargetDialog unchanged under other method names: setTitle sets the heading the
 * shell shows, and getSelection returns the descriptor built by the last validation.
 */
package t3.utils.export.dialogs.selection;

import org.eclipse.swt.widgets.Shell;

import t3.utils.export.endpoint.dialog.CollectionTargetDialog;
import t3.utils.export.incremental.ExportEndpoint;
import t3.utils.export.query.ExportQueryTarget;
import t3.utils.export.target.TargetCollectionDescriptor;

/**
 * Picks the collection an export or collection import writes to.
 */
public class ExportTargetSelectorDialog extends CollectionTargetDialog {

    public ExportTargetSelectorDialog(Shell shell, ExportQueryTarget source, TargetCollectionDescriptor current,
            ExportEndpoint endpoint) {
        super(shell, source, current, endpoint);
    }

    public void setTitle(String title) {
        // This takes effect only if called before the dialog opens, since configureShell reads the
        // heading once when the shell is created.
        setHeading(title);
    }

    public TargetCollectionDescriptor getSelection() {
        return getTargetDescriptor();
    }
}
