/*
 * Shared-folder wizard that starts on its folder page and keeps a reference to the adapter that
 * opened it.
 */
package t3.eldanex.gui.query;

import org.eclipse.jface.wizard.IWizardPage;

import app.sharing.access.NewSharedFolderWizard;

class SharedFolderWizard extends NewSharedFolderWizard
{
    final NewSharedFolderAdapter adapter;

    SharedFolderWizard(NewSharedFolderAdapter adapter)
    { this.adapter = adapter; }

    @Override
    public IWizardPage getStartingPage()
    {
        return getFolderPage();
    }
}
