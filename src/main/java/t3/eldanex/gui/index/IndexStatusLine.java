/*
 * Shows a status row of two labels under the index manager: an icon and a text that stretches
 * across the rest of the width. setStatus replaces both labels and lays the row out again.
 * showStatus turns an OperationResult into IndexStatus.SUCCESS or IndexStatus.FAILED and passes it
 * to setStatus.
 */
package t3.eldanex.gui.index;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.gui.icons.IconLoader;

/**
 * The status line of the index manager: an icon and a message about the last operation.
 */
public class IndexStatusLine extends Composite {
    private final Label icon;
    private final Label text;

    public IndexStatusLine(Composite parent) {
        super(parent, SWT.NONE);
        setLayout(LayoutBuilder.fillDefaults().columns(2).margins(8, 4).build());
        setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        icon = new Label(this, SWT.NONE);
        text = new Label(this, SWT.NONE);
        text.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
    }

    public void setStatus(String message, IndexStatus status) {
        // Reports may arrive after the composite is gone, and SWT throws on any use of a disposed
        // widget.
        if (isDisposed()) {
            return;
        }
        // A status with no icon clears the image rather than keeping the old one.
        icon.setImage(status.icon == null ? null : IconLoader.load(status.icon));
        text.setText(message == null ? "" : message);
        // The flag drops cached sizes, because a new icon or a longer text can change how wide the
        // columns need to be.
        layout(true);
    }

    public void showStatus(String message, OperationResult result) {
        // Anything but SUCCESS, null included, shows as FAILED.
        setStatus(message, result == OperationResult.SUCCESS ? IndexStatus.SUCCESS : IndexStatus.FAILED);
    }
}
