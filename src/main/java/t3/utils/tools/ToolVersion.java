package t3.utils.tools;

/**
 * The version of the bundled MongoDB tools (mongodump, mongorestore): the pinned 100.5 bundle or
 * the default one.
 */
public enum ToolVersion {
    V1005,
    DEFAULT;

    /** The constant of the given name, DEFAULT for any other value. */
    public static ToolVersion getFromValueOrDefault(String value) {
        for (ToolVersion version : values()) {
            if (version.name().equals(value)) {
                return version;
            }
        }
        return DEFAULT;
    }
}
