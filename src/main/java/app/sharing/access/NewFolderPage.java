/*
 * First page of NewSharedFolderWizard. Next leads to the wizard's permissionsPage, which is read
 * at call time, so it is only set once addPages has run.
 */
package app.sharing.access;

import org.eclipse.jface.wizard.IWizardPage;

import app.sharing.wizard.ShareFolderPage;

class NewFolderPage extends ShareFolderPage {

    final NewSharedFolderWizard wizard;

    NewFolderPage(NewSharedFolderWizard wizard) {
        this.wizard = wizard;
    }

    @Override
    public IWizardPage getNextPage() {
        return wizard.permissionsPage;
    }
}
