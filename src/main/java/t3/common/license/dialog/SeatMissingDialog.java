/*
 * Explains to a listed license user that no seat is assigned, mentions the 'User' role and links
 * to the license manager, using the LicenseMessageDialog frame. The body consists of four wrapped
 * labels separated by 10-pixel spacers. The caller supplies the title, and the account name is
 * stored through its setter.
 */
package t3.common.license.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.utils.HelpLinks;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;

public class SeatMissingDialog extends LicenseMessageDialog {
    private String accountName;

    public SeatMissingDialog(Shell parentShell, String title) {
        super(parentShell, title);
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    @Override
    protected Control createControl(Composite parent) {
        // The width hint of 500 lets the wrapped labels break lines at that width.
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(LayoutBuilder.fillDefaults().build());
        container.setLayoutData(LayoutDataBuilder.create().hint(500, -1).build());

        addLabel(container, "You are listed as a user of this license, but have no seat assigned.");
        addSpacer(container, 10);
        addLabel(container, "This is probably because you're the owner of this license and are not assigned to " +
                "the 'User' role. You need the 'User' role in order to use Nimbus Desk with this license.");
        addSpacer(container, 10);
        addLabel(container,
                "You can manage your license through our " + HelpLinks.LICENSE_MANAGER.toLink("License Manager") + "."
        );
        addSpacer(container, 10);
        addLabel(container,
                "Until then, you will have access to all Nimbus Desk Free features.");

        return container;
    }

}
