package t3.utils.gui;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * A small borderless window beside the pointer that shows styled text (such as a tree node's
 * statistics), optionally with an image and a "Refresh" link. It closes with its owner control.
 */
public class HoverPopup {

    private final Shell shell;
    private final StyledText text;

    /**
     * @param onRefresh    run by the "Refresh" link
     * @param onClose      run once the popup has closed
     * @param showRefresh  whether to offer the "Refresh" link
     * @param closeOnClick whether a click on the text closes the popup
     * @param image        shown left of the text; null for none
     */
    public HoverPopup(Point location, Shell parent, Control owner, Runnable onRefresh, Runnable onClose,
            boolean showRefresh, boolean closeOnClick, Image image) {
        shell = new Shell(parent, SWT.NO_TRIM | SWT.TOOL | SWT.ON_TOP);
        shell.setBackground(shell.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
        GridLayout layout = new GridLayout(image == null ? 1 : 2, false);
        layout.marginWidth = layout.marginHeight = 6;
        shell.setLayout(layout);
        if (image != null) {
            Label icon = new Label(shell, SWT.NONE);
            icon.setImage(image);
            icon.setBackground(shell.getBackground());
            icon.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        }
        text = new StyledText(shell, SWT.READ_ONLY | SWT.MULTI);
        text.setBackground(shell.getBackground());
        text.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
        if (closeOnClick) {
            text.addListener(SWT.MouseDown, e -> close());
        }
        if (showRefresh) {
            Link refresh = new Link(shell, SWT.NONE);
            refresh.setText("<a>Refresh</a>");
            refresh.setBackground(shell.getBackground());
            refresh.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, true, false, image == null ? 1 : 2, 1));
            refresh.addListener(SWT.Selection, e -> onRefresh.run());
        }
        Listener ownerGone = e -> close();
        owner.addListener(SWT.Dispose, ownerGone);
        shell.addListener(SWT.Dispose, e -> {
            if (!owner.isDisposed()) {
                owner.removeListener(SWT.Dispose, ownerGone);
            }
            onClose.run();
        });
        shell.setLocation(location.x + 10, location.y + 10);
    }

    public void setText(String value) {
        text.setText(value);
        shell.pack();
    }

    public void setStyledText(StyledString value) {
        text.setText(value.getString());
        text.setStyleRanges(value.getStyleRanges());
        shell.pack();
    }

    public void setVisible(boolean visible) {
        if (visible) {
            shell.pack();
        }
        shell.setVisible(visible);
    }

    public boolean isDisposed() {
        return shell.isDisposed();
    }

    /** Closes the popup; later calls do nothing. */
    public void close() {
        if (!shell.isDisposed()) {
            shell.dispose();
        }
    }
}
