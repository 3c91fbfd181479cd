package t3.utils.shell;

/**
 * The mongo shell to run: the legacy 'mongo' shell of MongoDB 5.0 or the default 'mongosh'.
 */
public enum ShellVersion {
    V50,
    DEFAULT;

    /** True for the legacy 'mongo' shell. */
    public boolean isLegacyShell() {
        return this == V50;
    }

    /** The constant of the given name, DEFAULT for any other value. */
    public static ShellVersion getFromValueOrDefault(String value) {
        for (ShellVersion version : values()) {
            if (version.name().equals(value)) {
                return version;
            }
        }
        return DEFAULT;
    }
}
