package app.sharing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

import app.sharing.access.AccessListViewer;
import app.sharing.access.SharedEntry;
import app.sharing.notification.NotificationUtils;
import app.utils.connman.ConnectionConfig;
import standin.SharingServerStandIn;
import t3.AppHarness;
import t3.h.cache.FolderCache;
import t3.h.notify.SharingNotifier;

/**
 * J33: a shared folder created on the sharing server loads into the folder cache; its access list is kept. The new
 * folder wizard copies the ticked connections into the folder; a quick share carries the dates of its resource.
 */
class TeamSharingTest {

    @Test
    void sharedFolderAndAccess() throws Exception {
        AppHarness.init();
        SharingServerStandIn server = new SharingServerStandIn(0);
        System.setProperty("sharing.server.url", server.getUrl().replaceAll("/$", ""));
        try {
            SharedFolder created = NotificationUtils.findInvitation("Team A").folder;
            String id = created.getId().toHexString();

            FolderCache.INSTANCE.setCacheOutdated();
            SharedFolder loaded = FolderCache.INSTANCE.getSharedFolders().stream().filter(f -> f.getId().equals(created.getId())).findFirst().get();
            assertEquals("Team A", loaded.getName());
            assertEquals(loaded, FolderCache.INSTANCE.getSharedFolder(id));

            List<Invitee> access = new ArrayList<>(NotificationUtils.newInviteeList(id));
            assertTrue(access.stream().anyMatch(i -> i.getEmail().equals(NotificationUtils.currentUser()) && i.getRight() == Permission.ADMIN), access.toString());
            access.add(new Invitee("bob@example.com", Permission.READWRITE));
            assertTrue(NotificationUtils.containsInvitee(id, access));
            access = NotificationUtils.newInviteeList(id);
            assertTrue(access.stream().anyMatch(i -> i.getEmail().equals("bob@example.com") && i.getRight() == Permission.READWRITE), access.toString());
        } finally {
            System.clearProperty("sharing.server.url");
            server.stop();
        }
    }

    @Test
    void newFolderWizardCopiesTickedConnection() throws Exception {
        var window = AppHarness.licensedWindow();
        SharingServerStandIn server = new SharingServerStandIn(0);
        System.setProperty("sharing.server.url", server.getUrl());
        try {
            ConnectionConfig local = AppHarness.save("Ticked");
            AppHarness.answer("Create new shared folder", shell -> {
                AppHarness.first(shell, Text.class).setText("Team W");
                AppHarness.click(shell, "Next >");
                TreeItem ticked = AppHarness.all(shell, Tree.class).stream().map(t -> AppHarness.item(t.getItems(), "Ticked"))
                        .filter(i -> i != null).findFirst().get();
                ticked.setChecked(true);
                AppHarness.click(shell, "Create");
            });
            ToolItem add = AppHarness.all(window.getShell(), ToolBar.class).stream()
                    .flatMap(b -> Arrays.stream(b.getItems())).filter(i -> "Add a new shared folder".equals(i.getToolTipText())).findFirst().get();
            add.notifyListeners(SWT.Selection, null); // the user presses "+" in My resources

            SharedFolderLoader folder = NotificationUtils.newNotificationList().stream().filter(f -> f.folder.getName().equals("Team W")).findFirst().get();
            ShareableResourceContainer copy = (ShareableResourceContainer) folder.resources.get(0);
            assertEquals("Ticked", copy.getName());
            assertTrue(!copy.getMetadata().getResourceId().equals(local.getId().toString()), "the copy has its own id");
            assertTrue(AppHarness.controller().getConnectionManager().getConnectionStore().loadConnections().stream().anyMatch(c -> c.getId().equals(local.getId())));
        } finally {
            AppHarness.clearAnswers();
            System.clearProperty("sharing.server.url");
            server.stop();
        }
    }

    @Test
    void quickShareCarriesDates() throws Exception {
        AppHarness.init();
        SharingServerStandIn server = new SharingServerStandIn(0);
        System.setProperty("sharing.server.url", server.getUrl());
        try {
            ConnectionConfig connection = new ConnectionConfig();
            connection.setName("Dated");
            connection.setLockedAt(Instant.ofEpochSecond(1_717_243_200L));
            Message share = new Message();
            share.setMetadata(new ResourceMetadata());
            share.setResource(connection);
            share.setAddressees(List.of(NotificationUtils.currentUser()));
            assertTrue(NotificationUtils.isValid(share));

            Resource received = ((Message) NotificationUtils.newResourceList().get(0)).getResource();
            assertEquals(Instant.ofEpochSecond(1_717_243_200L), received.getLockedAt(), "the date the client sent is kept");
            assertTrue(received.getCreatedAt() != null, "the server stamps the creation");
        } finally {
            System.clearProperty("sharing.server.url");
            server.stop();
        }
    }

    @Test
    void closingInvitationDialogKeepsInvitation() throws Exception {
        AppHarness.window();
        SharingServerStandIn server = new SharingServerStandIn(0);
        System.setProperty("sharing.server.url", server.getUrl());
        String me = NotificationUtils.currentUser();
        String userName = System.getProperty("user.name");
        try {
            System.setProperty("user.name", "alice@example.com"); // alice shares a folder with this user
            String folderId = NotificationUtils.findInvitation("Team I").folder.getId().toHexString();
            NotificationUtils.containsInvitee(folderId, List.of(new Invitee("alice@example.com", Permission.ADMIN), new Invitee(me, Permission.READWRITE)));
            System.setProperty("user.name", userName);
            FolderShare invitation = (FolderShare) NotificationUtils.newSharedFolderList().get(0);

            boolean[] closed = {false};
            AppHarness.answer(shell -> AppHarness.first(shell, Link.class) != null && AppHarness.first(shell, Link.class).getText().contains("Review Invitation"),
                    shell -> AppHarness.first(shell, Link.class).notifyListeners(SWT.Selection, null));
            AppHarness.answer("Team Sharing Folder Invitation", shell -> {
                closed[0] = true;
                shell.close(); // the user closes the dialog instead of choosing
            });
            SharingNotifier.INSTANCE.retrieveInvitationAndNotify(invitation.getId().toHexString());
            assertTrue(AppHarness.pump(() -> closed[0], 10000));

            assertEquals(1, NotificationUtils.newSharedFolderList().size(), "the invitation is still open");
        } finally {
            System.setProperty("user.name", userName);
            AppHarness.clearAnswers();
            System.clearProperty("sharing.server.url");
            server.stop();
        }
    }

    @Test
    void lastAdminKeepsAdminLevel() throws Exception {
        Shell shell = new Shell(AppHarness.window().getShell());
        try {
            SharedEntry admin = new SharedEntry(null, "Me", "me@example.com", Permission.ADMIN, true);
            AccessListViewer viewer = new AccessListViewer(shell, Permission.ADMIN,
                    new ArrayList<>(List.of(admin, new SharedEntry(null, "Bob", "bob@example.com", Permission.READWRITE))));
            viewer.getTreeViewer().setSelection(new StructuredSelection(admin));
            Menu menu = viewer.getTreeViewer().getTree().getMenu();
            menu.notifyListeners(SWT.Show, null); // the user right-clicks the only admin
            Menu levels = Arrays.stream(menu.getItems()).filter(i -> i.getMenu() != null).findFirst().get().getMenu();
            MenuItem readOnly = Arrays.stream(levels.getItems()).filter(i -> i.getText().equals("&" + Permission.READONLY.getDisplayName())).findFirst().get();
            readOnly.notifyListeners(SWT.Selection, null);

            assertEquals(Permission.ADMIN, admin.getAccessLevel(), "the last admin stays, as revoke keeps it");

            viewer.getTreeViewer().editElement(admin, 2); // the same in the Access column's drop-down
            CCombo combo = AppHarness.first(viewer.getTreeViewer().getTree(), CCombo.class);
            combo.select(Arrays.asList(combo.getItems()).indexOf(Permission.READONLY.getDisplayName()));
            combo.notifyListeners(SWT.Selection, null);
            viewer.getTreeViewer().applyEditorValue();
            assertEquals(Permission.ADMIN, admin.getAccessLevel(), "the last admin stays in the drop-down too");
        } finally {
            shell.dispose();
        }
    }
}
