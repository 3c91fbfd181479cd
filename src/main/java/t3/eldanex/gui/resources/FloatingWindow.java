/*
 * Lends an existing panel composite to a borderless, resizable tool shell placed beside the
 * collapsed sidebar, and gives it back when the popup closes. createContents builds the host and
 * moves the content in, recording its old parent. Losing activation triggers close, which restores
 * the content, runs the caller's callback, shows the main window and schedules a CloseTimerTask
 * one second later before the shell is disposed.
 */
package t3.eldanex.gui.resources;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import app.eldanex.gui.AppWindow;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.theming.Theme;

/**
 * Popup window that temporarily hosts a sidebar panel while the sidebar is collapsed.
 */
public class FloatingWindow extends Window {

    private Composite content;
    /**
     * Recorded by moveContentTo so restoreContent can put the content back; it stays null until
     * createContents runs.
     */
    private Composite originalParent;
    protected final Rectangle anchor;
    private final Runnable onClose;
    /**
     * Set first in close so a Deactivate fired while the shell is torn down does not call close
     * again.
     */
    private boolean closing;

    protected FloatingWindow(Shell parentShell, Composite content, Rectangle anchor, int sideMargin, Runnable onClose) {
        super(parentShell);
        setShellStyle(SWT.TOOL | SWT.NO_TRIM | SWT.RESIZE);
        this.content = content;
        this.anchor = anchor;
        this.onClose = onClose;
    }

    protected Control createContents(Composite parent) {
        PopupHost fill = new PopupHost(this, parent, SWT.NONE, this);
        fill.setLayout(LayoutBuilder.fillDefaults().margins(0, 1, 1, 1).build());
        fill.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        fill.addPaintListener(e -> {
            WidgetUtils.drawBorder(e.gc,
                    fill,
                    Theme.getColor("smooth-border", Display.getDefault().getSystemColor(SWT.COLOR_GRAY)),
                    true, true, false, true);
        });

        moveContentTo(fill);
        return fill;
    }

    protected void moveContentTo(Composite newParent) {
        originalParent = content.getParent();
        content.setParent(newParent);
    }

    protected void restoreContent() {
        if ( ! WidgetUtils.isDisposed(originalParent)) {
            content.setParent(originalParent);
        }
    }


    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        // Close the popup as soon as it loses focus
        newShell.addListener(SWT.Deactivate, e -> {
            if ( ! closing && ! newShell.isDisposed()) {
                close();
            }
        });
    }

    /**
     * Left edge sits just right of the anchor; bottom edge sits just above the main shell's bottom
     * margin. Example: shell x=100, y=50, height=800, anchor x=8, width=28, height=600, margins 8
     * and 5, scale(1)=1 gives (145, 244).
     */
    protected Point getInitialLocation(Point initialSize) {
        Rectangle m = AppWindow.getInstance().getShell().getBounds();
        return new Point(
                m.x + anchor.x + anchor.width + ((GridLayout) AppWindow.getInstance().getNavigator().getLayout()).marginLeft + WidgetUtils.scale(1),
                m.y + m.height - anchor.height - ((GridLayout) AppWindow.getInstance().getNavigator().getLayout()).marginBottom - WidgetUtils.scale(1));
    }


    /**
     * The height equals the anchor's, so the popup spans the strip.
     */
    protected Point getInitialSize() {
        return new Point( WidgetUtils.scale(305), anchor.height);
    }


    @Override
    public boolean close() {
        closing = true;
        // Must run before super.close disposes the shell, which would otherwise dispose the
        // borrowed content along with it.
        restoreContent();
        onClose.run();
        AppWindow.getInstance().setVisible(true);
        Timer blinkTimer = new Timer();

        TimerTask task = new CloseTimerTask(this, blinkTimer);
        long start = 1000;
        blinkTimer.schedule(task, start);

        return super.close();
    }
}
