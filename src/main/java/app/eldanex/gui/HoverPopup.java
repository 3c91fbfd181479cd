package app.eldanex.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import t3.utils.Platform;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.StyledLabel;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.ColorUtils;
import t3.utils.gui.LayoutHelper;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.Theme2;

/**
 * A tooltip-like shell placed beside the pointer. It closes when clicked or when the pointer
 * leaves it and its labels. The class must first be loaded on the UI thread, because the static
 * border colour calls Display.getCurrent().
 */
public class HoverPopup {
    /** The shell holding all elements. */
    final Shell shell;

    /** The label holding text. */
    final StyledLabel textLabel;

    /** Label for a link, if provided. */
    StyledLabel linkLabel;

    /**
     * A cursor displayed when the pointer is over a link.
     */
    protected final Cursor handCursor = new Cursor(Display.getDefault(), SWT.CURSOR_HAND);

    /**
     * Color of the popup border.
     */
    private static final Color borderColor = Theme.getColor("smooth-border", Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));

    /**
     * Create and show a popup.
     *
     * @param pt         The mouse pointer location.
     * @param parent     Parent window.
     * @param label      The text to display in the popup.
     * @param learnLabel Whether to add the "Learn more" link.
     */
    public HoverPopup(Point pt, Shell parent, String label, boolean learnLabel) {
        // NO_TRIM removes the native frame. That is why a border is painted by hand below when the
        // themed look is active on Windows.
        shell = new Shell(parent, SWT.NO_TRIM | SWT.TOOL);
        shell.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
        shell.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
        shell.setLayout(LayoutBuilder.create().build());

        // A click on the shell background hides the popup and disposes of it later. A click on the
        // text disposes of it at once.
        shell.addMouseListener(new HoverPopupShellListener(this, parent));

        // Paint a border around the popup.
        if (Platform.isWindows() && Theme2.INSTANCE.isCustom()) {
            shell.addPaintListener(e -> {
                GC g = e.gc;
                g.setLineWidth(2);
                g.setForeground(borderColor);
                // Only the width and height from the bounds are used. Drawing is relative to the
                // shell, so its screen position does not matter.
                Rectangle r = shell.getBounds();
                g.drawRectangle(0, 0, r.width, r.height);
            });
        }
        // The track listener closes the popup when the pointer leaves it. It also checks the
        // labels, so moving onto them keeps the popup open.
        shell.addMouseTrackListener(new HoverPopupTrackListener(this));

        // Position the popup.
        shell.setLocation(pt.x + WidgetUtils.scale(10), pt.y);

        textLabel = new StyledLabel(shell, SWT.NONE);
        textLabel.setText(label);
        textLabel.setBackground(shell.getBackground());
        textLabel.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
        textLabel.addMouseListener(new HoverPopupCloseListener(this));

        // Without the link, linkLabel stays null.
        if (learnLabel) {
            HoverPopupComposite linkComposite = new HoverPopupComposite(this, shell, SWT.NONE);
            linkComposite.setLayout(LayoutHelper.gridLayout(1));
            linkLabel = new StyledLabel(linkComposite, SWT.NONE);
            linkLabel.setText("Learn more");
            linkLabel.setForeground(Theme.getColor("links", ColorUtils.rgb(68, 128, 234)));
            linkLabel.setBackground(shell.getBackground());
            // The hand cursor belongs to this popup and is released in dispose().
            linkLabel.addListener(SWT.MouseEnter, event -> linkLabel.setCursor(handCursor));
            linkLabel.addMouseListener(new LearnMoreListener(this));
        }
        // The shell is packed to fit its labels before it is shown. The location set above is
        // kept.
        shell.pack(true);
        shell.setVisible(true);
    }

    /**
     * Destroy the popup. May be called repeatedly.
     */
    public void dispose() {
        // The guard makes repeated calls harmless. The cursor is released only while the shell
        // still exists.
        if (!WidgetUtils.isDisposed(shell)) {
            handCursor.dispose();
            shell.dispose();
        }
    }

    /**
     * Return whether the mouse is over the popup shell, its text label or its link.
     *
     * @return True if the cursor is positioned anywhere inside the popup, false otherwise.
     */
    public boolean isCursorInside() {
        // Only these three controls count as inside. Any other child, such as the link's
        // composite, counts as outside.
        Control c = Display.getCurrent().getCursorControl();
        return c == shell || c == textLabel || c == linkLabel;
    }
}
