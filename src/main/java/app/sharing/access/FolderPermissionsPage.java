/*
 * The single page of FolderPermissionsWizard; returning no next page makes it the last page, so
 * Next stays disabled.
 */
package app.sharing.access;

import org.eclipse.jface.wizard.IWizardPage;

import app.sharing.wizard.ShareAccessPage;

class FolderPermissionsPage extends ShareAccessPage {

    final FolderPermissionsWizard wizard;

    FolderPermissionsPage(FolderPermissionsWizard wizard) {
        this.wizard = wizard;
    }

    @Override
    public IWizardPage getNextPage() {
        return null;
    }
}
