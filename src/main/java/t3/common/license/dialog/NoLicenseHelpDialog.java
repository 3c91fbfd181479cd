/*
 * Explains why no valid license was found for an account. It shows the account name, a bulleted
 * checklist, an import link for standalone keys and a support link, all inside the
 * LicenseMessageDialog frame. Both setters must be called before the dialog is created, because
 * createControl reads the account name then, and an account name never set would be formatted as
 * "null". The import action is not run here: SupportLinkListener reads the field and runs it after
 * this dialog has closed.
 */
package t3.common.license.dialog;

import com.google.common.collect.Lists;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

import t3.utils.HelpLinks;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.gui.BulletItem;
import t3.utils.gui.BulletList;
import t3.utils.gui.FormTextItem;

public class NoLicenseHelpDialog extends LicenseMessageDialog {
    private String accountName;

    /**
     * Package-private so that SupportLinkListener can read it. If it is null, clicking the import
     * link does nothing.
     */
    Runnable importAction;

    public NoLicenseHelpDialog(Shell parentShell) {
        super(parentShell, "Why can't I use my license?");
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setImportAction(Runnable importAction) {
        this.importAction = importAction;
    }

    @Override
    protected Control createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(LayoutBuilder.fillDefaults().build());
        container.setLayoutData(LayoutDataBuilder.create().hint(500, -1).build());

        // The account name is inserted into the first sentence.
        addLabel(container, String.format("Nimbus Desk could not find a valid license for the current account (%s)", accountName));
        addSpacer(container, 10);
        addLabel(container,"If you already purchased a license, or were given access to one, " +
                "please double-check the following points:");
        addSpacer(container, 10);

        // The first three entries are formatted text items. The fourth is a lambda that builds its
        // own wrapping Link inside the container and layout data supplied by BulletList.
        BulletList.create(
                container,
                Lists.<BulletItem>newArrayList(
                        new FormTextItem(
                                "Make sure that you received an email on purchase, or when you were invited to the license. " +
                                        "That email contains a link that must be followed in order to associate your account with the license. " +
                                        "If you purchased the license and didn't receive an email, please " +
                                        supportLinkBuilder().
                                                toLink("let us know") + ". " +
                                        "If you were invited to a license and didn't receive an email, please ask your administrator to resend the invite."
                        ),
                        new FormTextItem("If you're sure you claimed ownership of the license or claimed the invite, make sure you're using the exact same account."),
                        new FormTextItem("If you're the owner of the license, check that you also have the 'User' role, as you could have opted out of that role - this option exists in case you just want to administer the license but not actually use Nimbus Desk yourself."),
                        (linkContainer, layoutData) -> {
                            Link importLink = new Link(linkContainer, SWT.WRAP);
                            importLink.setText("If you have a standalone license key, this is not associated " +
                                    "with a Nimbus Account. Import your license key <a href=\"import-standalone-license\">here</a>.");
                            importLink.setLayoutData(layoutData);
                            // This link is wired to SupportLinkListener, which closes the dialog
                            // and runs importAction.
                            importLink.addSelectionListener(new SupportLinkListener(this));
                        }
                )
        );

        addSpacer(container, 10);

        addLabel(container,
                "If the points above don't solve your case, you can " + supportLinkBuilder().
                        toLink("reach our support team")
        );

        return container;
    }

    /**
     * Returns the license-support help link labelled with the fixed source, medium and campaign
     * values. Both support links in the dialog use it.
     */
    private HelpLinks supportLinkBuilder() {
        return HelpLinks.LICENSE_SUPPORT
                .source("license-manager")
                .medium("dialog")
                .campaign("invalid-license");
    }
}
