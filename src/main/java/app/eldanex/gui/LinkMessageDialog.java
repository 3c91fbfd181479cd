package app.eldanex.gui;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;

/**
 * A standard, modal dialog box used to display message and URL.
 */
class LinkMessageDialog extends MessageDialog {
    /**
     * Link URL to be visited.
     */
    final String linkUrl;

    /**
     * The owner of this dialog.
     */
    final AppWindow dialogOwner;

    /**
     * Create the dialog.
     *
     * @param btnOwner   The owner of this dialog.
     * @param parent     Parent shell.
     * @param title      Dialog title.
     * @param image      Dialog title icon.
     * @param text       Dialog message.
     * @param type       Dialog type.
     * @param buttons    Button names.
     * @param defaultBtn Index of the default button.
     * @param url        URL to be rendered in dialog and to be visited on click.
     */
    LinkMessageDialog(AppWindow btnOwner, Shell parent, String title, Image image, String text, int type, String[] buttons, int defaultBtn, String url) {
        // The message, buttons and default button are handled by MessageDialog. This class only
        // adds the link area.
        super(parent, title, image, text, type, buttons, defaultBtn);
        dialogOwner = btnOwner;
        linkUrl = url;
    }

    /**
     * MessageDialog places this custom area below the message text.
     */
    @Override
    protected Control createCustomArea(Composite parent) {
        Composite compo = new Composite(parent, SWT.NONE);
        // Grabs horizontal space only, so the link row spans the dialog width without growing
        // vertically.
        compo.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        compo.setLayout(LayoutBuilder.fillDefaults().build());
        Link enableTestingLink = new Link(compo, SWT.NONE);
        // The same URL serves as both the anchor target and its visible text.
        enableTestingLink.setText("<a href=\"" + linkUrl + "\">" + linkUrl + "</a>");
        enableTestingLink.setLayoutData(LayoutDataBuilder.create().align(SWT.CENTER, SWT.CENTER).grab(true, false).build());
        // Link clicks go to LaunchLinkListener, which is given this dialog.
        enableTestingLink.addSelectionListener(new LaunchLinkListener(this));
        // The returned composite is the custom area that MessageDialog lays out.
        return compo;
    }
}
