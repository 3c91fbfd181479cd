/*
 * Builds small on-top tool shells that show an icon, an optional bold title, wrapped text and an
 * optional action link. It stacks them upward from the bottom-right corner of the parent's bounds,
 * or of the primary monitor's client area when there is no usable parent. openPopups holds the
 * shells still open, so each new popup can be placed above the highest one. A popup closes on a
 * click, on its link, or after CLOSE_DELAY_MS unless it is sticky, and a dispose listener removes
 * it from the list.
 */
package t3.utils.gui.dialogs.popups;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows short messages in small popups at the bottom right of a window. They stack upwards, close on a
 * click and, unless sticky, close by themselves after a few seconds. Call on the UI thread.
 */
public enum PopupNotifier {
    INSTANCE;

    private static final int WIDTH = 320;
    private static final int MARGIN = 12;
    private static final int CLOSE_DELAY_MS = 6000;

    /**
     * Open popups in opening order. open() reads their y positions to place the next popup, and
     * each shell's dispose listener removes it again.
     */
    private final List<Shell> openPopups = new ArrayList<>();

    public void show(Shell shell, PopupType type, String text) {
        open(shell, new PopupMessage(type, null, text));
    }

    /**
     * Shows the message over the active window.
     */
    public void showPopup(PopupMessage message) {
        Display display = Display.getDefault();
        Shell shell = display.getActiveShell();
        // With no active shell, the first shell of the display is used instead. With no shells at
        // all, open gets null and anchors to the primary monitor.
        if (shell == null && display.getShells().length > 0) {
            shell = display.getShells()[0];
        }
        open(shell, message);
    }

    private void open(Shell parent, PopupMessage message) {
        Display display = Display.getDefault();
        // A disposed parent is treated like none, because SWT rejects a disposed shell as a
        // parent.
        boolean hasParent = parent != null && !parent.isDisposed();
        Shell popup = hasParent ? new Shell(parent, SWT.ON_TOP | SWT.TOOL | SWT.BORDER)
                : new Shell(display, SWT.ON_TOP | SWT.TOOL | SWT.BORDER);
        popup.setLayout(new GridLayout(2, false));
        Label icon = new Label(popup, SWT.NONE);
        icon.setImage(display.getSystemImage(message.type().icon));
        icon.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
        Composite body = new Composite(popup, SWT.NONE);
        body.setLayout(new GridLayout());
        body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        if (message.title() != null) {
            Label title = new Label(body, SWT.NONE);
            title.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
            title.setText(message.title());
        }
        Label text = new Label(body, SWT.WRAP);
        text.setText(message.text());
        GridData textData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // The width hint makes the label wrap at WIDTH pixels, so pack() sizes the popup by the
        // wrapped height rather than the text's full length.
        textData.widthHint = WIDTH;
        text.setLayoutData(textData);
        if (message.actionLabel() != null) {
            Link link = new Link(body, SWT.NONE);
            link.setText("<a>" + message.actionLabel() + "</a>");
            // The popup is disposed before the action runs, so it is gone even if the action
            // throws. action must be non-null whenever actionLabel is set.
            link.addListener(SWT.Selection, e -> {
                popup.dispose();
                message.action().run();
            });
        }
        // The link is not in this list, so clicking it runs only its own listener, which closes
        // the popup and then runs the action.
        for (Control control : new Control[] {popup, icon, body, text}) {
            control.addListener(SWT.MouseUp, e -> popup.dispose());
        }
        popup.pack();

        Rectangle area = hasParent ? parent.getBounds() : display.getPrimaryMonitor().getClientArea();
        Point size = popup.getSize();
        // Example: with area y 0, height 800 and MARGIN 12, bottom starts at 788. If an open popup
        // starts at y 700, bottom becomes min(788, 700 - 6) = 694, so a popup 80 high is placed at
        // y 614.
        int bottom = area.y + area.height - MARGIN;
        for (Shell other : openPopups) {
            bottom = Math.min(bottom, other.getBounds().y - MARGIN / 2);
        }
        popup.setLocation(area.x + area.width - size.x - MARGIN, bottom - size.y);
        // The popup is added only after its own position is computed, so it does not take part in
        // that calculation. The dispose listener keeps the list limited to live shells, however
        // the popup closes.
        openPopups.add(popup);
        popup.addListener(SWT.Dispose, e -> openPopups.remove(popup));
        popup.setVisible(true);
        if (!message.sticky()) {
            display.timerExec(CLOSE_DELAY_MS, () -> {
                // A click or the link may already have disposed the popup before the timer fires.
                if (!popup.isDisposed()) {
                    popup.dispose();
                }
            });
        }
    }
}
