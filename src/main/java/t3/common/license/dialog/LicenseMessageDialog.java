/*
 * Base class for small, fixed-content license message dialogs. It sets up a titled, closable,
 * resizable, application-modal shell with a single default OK button. Subclasses supply the body
 * by implementing createControl, which receives the standard dialog area. They build it with
 * addLabel and addSpacer. create centres the shell and then fixes its minimum size, so the dialog
 * can grow but never shrink below its first size.
 */
package t3.common.license.dialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.dialogs.BaseDialog;

public abstract class LicenseMessageDialog extends BaseDialog {
    private final String title;

    public LicenseMessageDialog(Shell parentShell, String title) {
        super(parentShell, false);
        this.setBlockOnOpen(true);
        // Application-modal blocks input to the application's other windows while this dialog is
        // open.
        setShellStyle(SWT.TITLE | SWT.CLOSE | SWT.RESIZE | SWT.APPLICATION_MODAL);

        this.title = title;
    }

    @Override
    public void create() {
        super.create();

        this.centerDialog();
        // Must run after super.create, because only then does the shell have its computed size.
        this.getShell().setMinimumSize(getShell().getSize());
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Shell parentShell = getParentShell();
        // Reuses the parent's window icons when there is a parent that has them.
        if (null != parentShell) {
            Image[] parentImages = parentShell.getImages();
            if (null != parentImages) {
                getShell().setImages(parentImages);
            }
        }

        getShell().setText(title);

        Composite container = (Composite) super.createDialogArea(parent);

        // The subclass's control becomes the dialog area that is returned.
        return createControl(container);
    }

    @Override
    protected Point getInitialSize() {
        // The size is in unscaled pixels, unlike LicenseDialog, which scales its sizes.
        return new Point(500, 300);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Focuses OK, so pressing Enter dismisses the dialog straight away.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true).setFocus();
    }

    protected abstract Control createControl(Composite parent);

    protected final void addSpacer(Composite parent, int height) {
        // A 1-pixel-wide empty composite whose height hint sets the vertical gap.
        new Composite(parent, SWT.NONE).setLayoutData(LayoutDataBuilder.swtDefaults().hint(1, height).build());
    }

    protected final Link addLabel(Composite parent, String content) {
        // A wrapping Link instead of a Label, so the text can carry anchor tags;
        // openLinksInBrowser handles their clicks.
        Link link = new Link(parent, SWT.WRAP);
        link.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        link.setText(content);

        WidgetUtils.openLinksInBrowser(link);

        return link;
    }

}
