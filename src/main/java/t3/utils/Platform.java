/*
 * Reports the running operating system family and macOS release from the os.name and os.version
 * system properties, read once into a shared instance when the class loads. The static checks test
 * the lowercased name by prefix. The macOS checks compare major and minor numbers parsed from the
 * version, where a missing or unreadable part counts as 0.
 */
package t3.utils;

import java.util.Locale;

import t3.utils.os.OsVersion;

/**
 * The operating system the program runs on, read from the os.name and os.version properties.
 */
public final class Platform {

    private static final Platform CURRENT = new Platform(System.getProperty("os.name", ""), System.getProperty("os.version", ""));

    private final String name;
    private final String version;

    private Platform(String name, String version) {
        // Lowercased with the root locale so the prefix checks see the same letters whatever the
        // default locale is; the version is kept as given.
        this.name = name.toLowerCase(Locale.ROOT);
        this.version = version;
    }

    public static Platform get() {
        return CURRENT;
    }

    public static boolean isWindows() {
        return CURRENT.name.startsWith("windows");
    }

    public static boolean isMac() {
        return CURRENT.name.startsWith("mac");
    }

    public static boolean isLinux() {
        return CURRENT.name.startsWith("linux");
    }

    /** macOS 10.15 or earlier. */
    public static boolean isMacCatalinaOrEarlier() {
        return isMac() && CURRENT.major() == 10 && CURRENT.minor() <= 15;
    }

    public static boolean isMacOsMonterey() {
        return isMac() && CURRENT.major() == 12;
    }

    public static boolean isMacOsVentura() {
        return isMac() && CURRENT.major() == 13;
    }

    /** The macOS release, BIGSUR for macOS 11 (reported as 10.16 by older runtimes); null otherwise. */
    public OsVersion getVersion() {
        boolean bigSur = major() == 11 || (major() == 10 && minor() == 16);
        return isMac() && bigSur ? OsVersion.BIGSUR : null;
    }

    private int major() {
        return part(0);
    }

    private int minor() {
        return part(1);
    }

    private int part(int index) {
        String[] parts = version.split("\\.");
        try {
            // Only the leading digits of a part count, so "15-beta" gives 15. A part with no
            // leading digit, one past the last part, or one too large for an int gives 0. For
            // example, "10.15.7" gives major 10 and minor 15.
            return index < parts.length ? Integer.parseInt(parts[index].replaceAll("\\D.*", "")) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
