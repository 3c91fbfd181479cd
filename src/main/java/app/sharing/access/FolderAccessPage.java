/*
 * Second and last page of NewSharedFolderWizard. Having no next page disables Next, and Back
 * returns to the wizard's folder page.
 */
package app.sharing.access;

import org.eclipse.jface.wizard.IWizardPage;

import app.sharing.wizard.ResourceSelectionPage;

class FolderAccessPage extends ResourceSelectionPage {

    final NewSharedFolderWizard wizard;

    FolderAccessPage(NewSharedFolderWizard wizard) {
        this.wizard = wizard;
    }

    @Override
    public IWizardPage getNextPage() {
        return null;
    }

    @Override
    public IWizardPage getPreviousPage() {
        return wizard.folderPage;
    }
}
