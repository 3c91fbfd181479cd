package t3.common.license.store;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.pmw.tinylog.Logger;

import t3.utils.AppDirectories;
import t3.utils.AppInfo;

/**
 * The program's own licence records in the settings folder: license.properties (trial pause,
 * account sign-in, registration, the last applied licence and the program version that wrote the
 * file) and license.key, an imported standalone key. Every change is saved at once.
 */
public final class LicenseStore {

    private static final Properties properties = new Properties();

    private LicenseStore() {
    }

    public static synchronized void load() {
        properties.clear();
        Path file = AppDirectories.getSettingsPath("license.properties");
        if (file == null || !Files.exists(file)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            properties.load(reader);
        } catch (IOException e) {
            Logger.error(e, "Cannot read " + file);
        }
    }

    public static synchronized String get(String key) {
        return properties.getProperty(key);
    }

    /**
     * Sets a record, or removes it when value is null, and saves the file.
     */
    public static synchronized void set(String key, String value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
        properties.setProperty("version", AppInfo.getBuild().getVersion());
        Path file = AppDirectories.getSettingsPath("license.properties");
        if (file == null) {
            return;
        }
        try (Writer writer = Files.newBufferedWriter(file)) {
            properties.store(writer, null);
        } catch (IOException e) {
            Logger.error(e, "Cannot write " + file);
        }
    }

    /**
     * The imported standalone key, or "" when there is none.
     */
    public static String readKey() {
        Path file = AppDirectories.getSettingsPath("license.key");
        try {
            return file != null && Files.exists(file) ? Files.readString(file).trim() : "";
        } catch (IOException e) {
            Logger.error(e, "Cannot read " + file);
            return "";
        }
    }

    public static void deleteKey() {
        Path file = AppDirectories.getSettingsPath("license.key");
        try {
            if (file != null) {
                Files.deleteIfExists(file);
            }
        } catch (IOException e) {
            Logger.error(e, "Cannot delete " + file);
        }
    }
}
