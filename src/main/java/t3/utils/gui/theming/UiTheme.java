package t3.utils.gui.theming;

/**
 * The look the user picks in the preferences: the operating system's own styling or one of the
 * custom light and dark themes.
 */
public enum UiTheme {
    DEFAULT("Default"), LIGHT("Light"), DARK("Dark");

    private final String name;

    UiTheme(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The theme's id as web pages use it, e.g. "dark". */
    public String getAlphabeticString() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * The theme whose id (see getAlphabeticString) is the given text, ignoring case; DEFAULT otherwise.
     */
    public static UiTheme fromAlphabeticString(String value) {
        for (UiTheme theme : values()) {
            if (theme.name().equalsIgnoreCase(value)) {
                return theme;
            }
        }
        return DEFAULT;
    }
}
