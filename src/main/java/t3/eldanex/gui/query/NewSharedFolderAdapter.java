/*
 * Toolbar handler for New shared folder: runs the shared-folder wizard in a dialog and, once it is
 * confirmed, refreshes the tree and lays the tab out again.
 */
package t3.eldanex.gui.query;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.eldanex.gui.AppWindow;
import app.sharing.access.NewSharedFolderWizard;
import t3.utils.gui.dialogs.NewSharedFolderWizardDialog;

class NewSharedFolderAdapter extends SelectionAdapter
{
	final BookmarkTab tab;

    NewSharedFolderAdapter(BookmarkTab tab)
    {this.tab = tab;}

    @Override
	public void widgetSelected(SelectionEvent event)
    {
    	NewSharedFolderWizard wizard = new SharedFolderWizard(this);
        NewSharedFolderWizardDialog wizardDialog = new NewSharedFolderWizardDialog(AppWindow.getInstance().getShell(), wizard, false);
		// Any result other than OK leaves the tree and layout untouched.
		if (wizardDialog.open() == Dialog.OK)
        {
            if (tab.treePanel != null && tab.treePanel.isReady())
			{
				// Applied only once the tree panel reports ready; an empty list is handed to the
				// content provider.
				tab.treePanel.getContentProvider().applyItems(new ArrayList<>());
			}

            tab.layout(true, true);
        }
    }
}
