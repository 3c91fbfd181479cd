package app.sharing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import app.sharing.notification.NotificationUtils;
import standin.SharingServerStandIn;
import t3.AppHarness;
import t3.h.cache.FolderCache;

/** J33: a shared folder created on the sharing server loads into the folder cache; its access list is kept. */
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
}
