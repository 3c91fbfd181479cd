package t3.utils.shell;

/**
 * Where the mongo shell of a connection comes from: the bundled one or a custom executable.
 */
public enum ShellSource {
    BUNDLED,
    CUSTOM
}
