package t3.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

import org.pmw.tinylog.Logger;

/**
 * The folders of the program under the user's home: ~/.3T holds the log and the state, its
 * "settings" folder the settings files, "data" the program's data, and one folder per edition
 * the settings of an earlier install.
 */
public final class AppDirectories {

    private static final String APP_DIR = ".3T";

    private AppDirectories() {
    }

    /**
     * The folder ~/.3T, created when missing. Null when the home folder is unknown or the folder
     * can't be created or written.
     */
    public static Path getAppDirectory() {
        String home = System.getProperty("user.home");
        if (home == null) {
            return null;
        }
        return ensureDirectory(Paths.get(home, APP_DIR));
    }

    public static Path getSettingsPath() {
        return subDirectory("settings");
    }

    public static Path getSettingsPath(String fileName) {
        Path dir = getSettingsPath();
        return dir == null ? null : dir.resolve(fileName);
    }

    public static Path getDataDir() {
        return subDirectory("data");
    }

    /**
     * The settings folder of an earlier install of the given edition; it is not created here.
     */
    public static Path getEditionDir(Edition edition) {
        Path dir = getAppDirectory();
        return dir == null ? null : dir.resolve(edition.name().toLowerCase(Locale.ENGLISH));
    }

    public static Path resolveFile(String fileName) {
        Path dir = getAppDirectory();
        return dir == null ? null : dir.resolve(fileName);
    }

    public static Path resolveDirectory(String name) {
        return subDirectory(name);
    }

    private static Path subDirectory(String name) {
        Path dir = getAppDirectory();
        return dir == null ? null : ensureDirectory(dir.resolve(name));
    }

    private static Path ensureDirectory(Path dir) {
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            Logger.error(e, "Cannot create directory " + dir);
            return null;
        }
        return Files.isWritable(dir) ? dir : null;
    }
}
