/*
 * Wizard that edits who can access an existing shared folder, using one ShareAccessPage. On Finish
 * it passes the folder's hex id and the page's shared users to NotificationUtils.containsInvitee.
 * If that check fails, it shows an error and keeps the wizard open.
 */
package app.sharing.access;

import org.eclipse.swt.SWT;

import app.sharing.SharedFolder;
import app.sharing.wizard.ShareAccessPage;
import app.sharing.notification.NotificationUtils;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.wizard.BaseWizard;

public class FolderPermissionsWizard extends BaseWizard {

    private ShareAccessPage permissionsPage ;

    private final SharedFolder folder;

    public FolderPermissionsWizard(SharedFolder folder) {
        this.folder = folder;
    }

    public SharedFolder getFolder() {
        return folder;
    }

    @Override
    public void addPages() {
        // Cancels Return traversal, so pressing Enter inside the wizard does not trigger the
        // default Finish button.
        getShell().addListener(SWT.Traverse, event -> {
            if (event.detail == SWT.TRAVERSE_RETURN) {
                event.doit = false;
            }
        });

        permissionsPage = new FolderPermissionsPage(this);
        addWizardPage(permissionsPage);
    }


    @Override
    public boolean performFinish() {
        if (getContainer().getCurrentPage() instanceof ShareAccessPage) {
            return applyPermissions();
        } else {
            return super.performFinish();
        }
    }

    private boolean applyPermissions() {
        if (!NotificationUtils.containsInvitee(folder.getId().toHexString(), permissionsPage.getSharedUsers())) {
            MessageDialogs.showError(getShell(), "Setting Permissions Failed",
                    "The given permissions could not be applied to the folder \"" + folder.getName() + "\". " +
                            "Please make sure there's at least one administrator.");
            // Returning false keeps the wizard open so the user can correct the user list.
            return false;
        }

        return true;
    }
}
