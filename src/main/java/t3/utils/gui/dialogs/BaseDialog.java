package t3.utils.gui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.utils.docking.WidgetUtils;
import t3.utils.settings.AppSettings;

/**
 * Base of the program's dialogs: resizable unless told otherwise, an initial size, a refresh hook run
 * once the dialog is created, and, with a settings key, the bounds remembered between openings.
 */
public abstract class BaseDialog extends Dialog {

    private final String settingsKey;
    private final boolean resizable;
    private Point initialSize;
    private String title;

    protected BaseDialog(Shell parentShell) {
        this(parentShell, null, true);
    }

    protected BaseDialog(Shell parentShell, boolean resizable) {
        this(parentShell, null, resizable);
    }

    /**
     * @param settingsKey prefix of the layout setting that keeps the dialog bounds
     */
    protected BaseDialog(Shell parentShell, String settingsKey, boolean resizable) {
        super(parentShell);
        this.settingsKey = settingsKey;
        this.resizable = resizable;
    }

    @Override
    protected boolean isResizable() {
        return resizable;
    }

    public void setInitialSize(int width, int height) {
        initialSize = new Point(width, height);
    }

    /**
     * Sets the title of the dialog window, also before the window exists.
     */
    public void setDialogTitle(String title) {
        this.title = title;
        if (getShell() != null && !getShell().isDisposed()) {
            getShell().setText(title);
        }
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        if (title != null) {
            shell.setText(title);
        }
    }

    /**
     * Fits the window height to its content at the current width.
     */
    protected void adjustSize() {
        Shell shell = getShell();
        int width = shell.getSize().x;
        shell.setSize(width, shell.computeSize(width, SWT.DEFAULT, true).y);
    }

    @Override
    public void create() {
        super.create();
        refresh();
    }

    /**
     * Fills the created dialog from its model; nothing by default.
     */
    protected void refresh() {
    }

    @Override
    protected Point getInitialSize() {
        int[] bounds = savedBounds();
        if (bounds != null) {
            return new Point(bounds[2], bounds[3]);
        }
        return initialSize != null ? initialSize : super.getInitialSize();
    }

    @Override
    protected Point getInitialLocation(Point size) {
        int[] bounds = savedBounds();
        return bounds != null ? new Point(bounds[0], bounds[1]) : super.getInitialLocation(size);
    }

    /**
     * Centres the dialog over its parent window, or over the screen without one.
     */
    protected void centerDialog() {
        Shell shell = getShell();
        Rectangle area = getParentShell() != null ? getParentShell().getBounds()
                : shell.getDisplay().getPrimaryMonitor().getClientArea();
        Point size = shell.getSize();
        shell.setLocation(area.x + (area.width - size.x) / 2, area.y + (area.height - size.y) / 2);
    }

    @Override
    public boolean close() {
        Shell shell = getShell();
        if (settingsKey != null && shell != null && !shell.isDisposed()) {
            Rectangle r = shell.getBounds();
            AppSettings.getInstance().getLayoutStore().putWeights(settingsKey + "bounds", new int[] {r.x, r.y, r.width, r.height});
        }
        return super.close();
    }

    private int[] savedBounds() {
        if (settingsKey == null) {
            return null;
        }
        int[] bounds = AppSettings.getInstance().getLayoutStore().getWeights(settingsKey + "bounds");
        return bounds != null && bounds.length == 4 ? bounds : null;
    }

    protected Control addSeparator(Composite parent) {
        return WidgetUtils.addSeparator(parent);
    }
}
