package t3.utils.os;

/**
 * Operating system releases that need special handling.
 */
public enum OsVersion {
    /** macOS 11. */
    BIGSUR
}
