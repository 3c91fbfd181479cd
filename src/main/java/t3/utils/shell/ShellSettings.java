package t3.utils.shell;

/**
 * The mongo shell a connection uses: its version and where the executable comes from.
 */
public class ShellSettings {

    private final ShellVersion shellType;
    private final ShellSource source;

    public ShellSettings(ShellVersion shellType, ShellSource source) {
        this.shellType = shellType == null ? ShellVersion.DEFAULT : shellType;
        this.source = source;
    }

    public ShellVersion getShellType() {
        return shellType;
    }

    public ShellSource getSource() {
        return source;
    }
}
