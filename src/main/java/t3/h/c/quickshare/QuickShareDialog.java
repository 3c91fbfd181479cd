/*
 * Dialog that shares one resource by email. It shows a bold header and a free-text area for
 * addresses, and on OK builds a Message holding the resource's payload and the split addresses.
 * NotificationUtils.isValid decides whether the dialog closes; if the message is not valid, a
 * warning appears and the dialog stays open. It opens at a fixed scaled size, centred on its
 * parent shell.
 */
package t3.h.c.quickshare;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import app.sharing.Message;
import app.sharing.Resource;
import app.sharing.ResourceMetadata;
import app.sharing.notification.NotificationUtils;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.dialogs.MessageDialogs;

public class QuickShareDialog extends TrayDialog {

    private final Resource resource;

    private Text emailText;

    public QuickShareDialog(Shell parentShell, Resource resource) {
        super(parentShell);
        this.resource = resource;
    }


    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Quick Share " + resource.getType2().getJsonType());
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Label header = new Label(area, SWT.NONE);
        FontData[] fontData = header.getFont().getFontData();
        if (fontData.length > 0) {
            // The bold font is a new SWT resource, so it is disposed when the parent composite is
            // disposed.
            Font font = new Font(Display.getDefault(), fontData[0].getName(), fontData[0].getHeight(), SWT.BOLD);
            header.setFont(font);
            parent.addDisposeListener( e -> font.dispose());
        }

        header.setText("Share resource: " + resource.getName());
        Label textLabel = new Label(area, SWT.WRAP);
        textLabel.setText("Please type the email addresses of the users you would like to share this resource\n" +
                "with separated by commas or line breaks. You will receive a notification once they\n" +
                "receive and accept the file.\n");
        emailText = (Text) WidgetFactory.TEXT_AREA.create(area);
        // The width is left to the layout (-1), and the height is hinted at 100 so the area shows
        // several lines.
        emailText.setLayoutData(LayoutDataBuilder.create().grab(true, true)
                .hint(-1, 100)
                .build());

        return area;
    }

    @Override
    protected void okPressed() {
        Message message = new Message();
        message.setMetadata(new ResourceMetadata());
        message.setResource((Resource) resource.getPayload());
        // addresses may be separated by commas, spaces or line breaks
        message.setAddressees(new ArrayList<>(List.of(emailText.getText().trim().split("[,\\s]+"))));
        if (!NotificationUtils.isValid(message)) {
            MessageDialogs.showWarning(getShell(), "Quick Share Resource", "Resource could not be quick-shared. Please try again later.");
            // Returning before super.okPressed keeps the dialog open with its text intact.
            return;
        }

        super.okPressed();
    }

    @Override
    protected Point getInitialSize() {
        Point initial = super.getInitialSize();
        // Fixed size of 497 by 285 before scaling, whatever the preferred size of the content.
        initial.x = (WidgetUtils.scale(497));
        initial.y = (WidgetUtils.scale(285));
        return initial;
    }

    @Override
    protected Point getInitialLocation(Point initialSize) {
        final Shell parentShell = getParentShell();
        Rectangle bounds = parentShell.getBounds();
        // Centres the dialog on its parent: a parent at x 100 that is 1000 wide, with a 497-wide
        // dialog, gives x 351. The y position is worked out the same way.
        final int x = ((bounds.width - (initialSize.x)) / 2) + bounds.x;
        final int y = ((bounds.height - (initialSize.y)) / 2) + bounds.y;
        return new Point(x, y);
    }
}
