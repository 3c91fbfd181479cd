/*
 * Checks that AppSettings survives a save and a read, with user.home moved to a new temporary
 * folder so no real settings are touched. The first test fills a new instance, saves it and
 * expects a second instance to read back every value, plus a tab width of 4 that was never set.
 * The second test uses the shared instance and a settings group. It expects one set of changed
 * keys per real change, and the group's values to be seen by a new SettingsKey.
 */
package t3.utils.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import t3.utils.crypto.KeyStoreType;

/**
 * Settings saved to the settings folder under a temporary home and read back.
 */
class AppSettingsTest {

    /**
     * Runs once before both tests, so every AppSettings they create works under the temporary
     * home.
     */
    @BeforeAll
    static void pointHomeAtTempFolder() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("settings-home").toString());
    }

    @Test
    void savedSettingsLoadIntoAFreshInstance() {
        AppSettings settings = new AppSettings();
        // In an empty home a new instance has no settings and no key store type yet.
        assertFalse(settings.hasSettings());
        assertNull(settings.getKeyStoreType());
        settings.setPageSize(200);
        settings.setIdType(IdType.STRING_UUID);
        settings.setTimeZone("+02:00");
        settings.setSessionRestore(true);
        settings.setNotificationDuration(10000L);
        settings.setSlotColors(List.of(0xFF0000, 42));
        settings.setKeyStoreType(KeyStoreType.PrivateKeyStore);
        settings.setLastLicenseCheck(Instant.parse("2024-05-06T07:08:09Z"));
        settings.save();

        AppSettings loaded = new AppSettings();
        loaded.read();
        assertTrue(loaded.hasSettings());
        assertFalse(loaded.isFirstRun());
        assertEquals(200, loaded.getPageSize());
        assertEquals(IdType.STRING_UUID, loaded.getIdType());
        assertEquals("+02:00", loaded.getTimeZone());
        assertEquals(Boolean.TRUE, loaded.getSessionRestore());
        assertEquals(10000L, loaded.getNotificationDuration());
        assertEquals(List.of(0xFF0000, 42), loaded.getSlotColors());
        assertEquals(KeyStoreType.PrivateKeyStore, loaded.getKeyStoreType());
        assertEquals(Instant.parse("2024-05-06T07:08:09Z"), loaded.getLastLicenseCheck());
        assertEquals(4, loaded.getTabWidth());
    }

    @Test
    void changesAreReportedAndGroupsKeptOnDisk() {
        AppSettings settings = AppSettings.getInstance();
        List<Set<String>> seen = new ArrayList<>();
        ChangeListener listener = seen::add;
        settings.addChangeListener(listener);
        settings.setTabWidth(settings.getTabWidth() + 1);
        // Setting the width it already has must report nothing: the expected list holds
        // editorTabWidth only once.
        settings.setTabWidth(settings.getTabWidth());
        UUID id = UUID.randomUUID();
        SettingsKey group = SettingsRegistry.getInstance().node("ExportWizard");
        // Each write to the group reports the group name, not the entry key, which gives the two
        // ExportWizard sets expected below.
        group.put("lastFormat", "CSV");
        group.saveConnectionKeys("expanded", List.of(id));
        settings.removeChangeListener(listener);

        assertEquals(List.of(Set.of("editorTabWidth"), Set.of("ExportWizard"), Set.of("ExportWizard")), seen);
        // A separate SettingsKey for the same group must find both the string and the UUID list
        // saved under expanded.
        SettingsKey reread = new SettingsKey("ExportWizard");
        assertEquals("CSV", reread.get("lastFormat"));
        assertEquals(List.of(id), reread.getConnectionKeys("expanded"));
    }
}
