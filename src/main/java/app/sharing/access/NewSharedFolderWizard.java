/*
 * Two-step wizard that creates a shared folder. NewFolderPage collects the name and users, then
 * FolderAccessPage lets the user tick resources. Finish on the last page looks up the folder by
 * name, checks its users, and hands copies of the ticked resources to one ResourceSync per
 * resource type. Each failure shows an error and returns false, which leaves the wizard open.
 */
package app.sharing.access;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;

import app.resourcetree.ConnectionNode;
import app.resourcetree.ResourceNode;
import app.resourcetree.TreeNode;
import app.sharing.Resource;
import app.sharing.ResourceSync;
import app.sharing.ResourceType;
import app.sharing.SharedFolderLoader;
import app.sharing.wizard.ResourceSelectionPage;
import app.sharing.wizard.ShareFolderPage;
import app.sharing.notification.NotificationUtils;
import app.utils.connman.ConnectionItem;
import t3.eldanex.gui.bookmark.HistoryItem;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.wizard.BaseWizard;

public class NewSharedFolderWizard extends BaseWizard {

    /**
     * Both pages are package-visible because the page classes read them for navigation:
     * NewFolderPage reads permissionsPage and FolderAccessPage reads folderPage.
     */
    ShareFolderPage folderPage;
    ResourceSelectionPage permissionsPage;

    @Override
    public String getWindowTitle () {
        return "Create new shared folder";
    }

    @Override
    public void addPages() {
        // Enter is swallowed so the Return key cannot finish the wizard early through the default
        // button.
        getShell().addListener(SWT.Traverse, event -> {
            if (event.detail == SWT.TRAVERSE_RETURN) {
                event.doit = false;
            }
        });

        folderPage = new NewFolderPage(this);
        addWizardPage(folderPage);
        permissionsPage = new FolderAccessPage(this);
        addWizardPage(permissionsPage);
    }

    @Override
    public boolean canFinish() {
        IWizardPage currentPage = getContainer().getCurrentPage();
        // Finish is offered only when the current page cannot move on, so Create stays disabled on
        // the first page while Next is possible.
        if (currentPage.canFlipToNextPage()) {
            return false;
        } else {
            return super.canFinish();
        }
    }

    @Override
    public String getFinishButtonLabel() {
        return "Create";
    }

    public ShareFolderPage getFolderPage() {
        return folderPage;
    }

    @Override
    public boolean performFinish() {
        // Creation runs only from the resource selection page; any other page falls back to
        // BaseWizard's finish.
        if (getContainer().getCurrentPage() instanceof ResourceSelectionPage) {
            return createFolder();
        } else {
            return super.performFinish();
        }
    }

    private boolean createFolder() {
        // The folder is looked up by the name typed on the first page. A null result means no such
        // folder and is reported as a creation failure.
        SharedFolderLoader folderLoader = NotificationUtils.findInvitation(folderPage.getFolderName());
        if (folderLoader == null) {
            MessageDialogs.showError(getShell(), "Folder Creation Failed",
                    "The folder \"" + folderPage.getFolderName() + "\" could not be created.");
            return false;
        }

        // containsInvitee receives the folder id as hex and the users from the first page. A false
        // result aborts before any resource is copied.
        if (!NotificationUtils.containsInvitee(folderLoader.folder.getId().toHexString(), folderPage.getSharedUsers())) {
            MessageDialogs.showError(getShell(), "Setting Permissions Failed",
                    "The given permissions could not be applied to the folder \"" + folderPage.getFolderName() + "\". " +
                            "Please make sure there's at least one administrator.");
            return false;
        }

        // The resources ticked on the second page are copied into the new folder as a resource
        // dragged into a shared folder is: through the sync of its type.
        ((Map<ResourceType, List<TreeNode>>) permissionsPage.getSelectedResources()).forEach((type, nodes) ->
                new ResourceSync(type).addResourcesToFolder(folderLoader.folder, copiesOf(nodes)));

        return true;
    }

    /**
     * Copies of the ticked connections and bookmarks (folders only pass on their ticks), each with
     * a new id and no parent, so it sits at the top of the shared folder beside the original.
     */
    private static List<Resource> copiesOf(List<TreeNode> nodes) {
        List<Resource> copies = new ArrayList<>();
        for (TreeNode node : nodes) {
            // Only non-folder connections that have a connection object are copied. Each one is
            // rebuilt from its content text and given a fresh random id.
            if (node instanceof ConnectionNode && ((ConnectionNode) node).getConnection() != null && !((ConnectionNode) node).getConnection().isFolder()) {
                ConnectionItem copy = (ConnectionItem) ConnectionItem.fromSharedResource(((ConnectionNode) node).getConnection().getContentText(), null);
                copy.setId(UUID.randomUUID());
                copy.setParentId(null);
                copies.add(copy);
            } else if (node instanceof ResourceNode && !((ResourceNode) node).getSettings().isFolder()) {
                // Bookmarks reuse the node's payload with only the parent id cleared; unlike
                // connections, they are not given a new id.
                HistoryItem copy = (HistoryItem) ((ResourceNode) node).getSettings().getPayload();
                copy.setParentId(null);
                copies.add(copy);
            }
        }
        return copies;
    }
}
