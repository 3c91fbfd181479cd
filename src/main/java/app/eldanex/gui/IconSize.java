package app.eldanex.gui;

/**
 * Options for modifying the icon size.
 */
enum IconSize {
    LARGE_ICONS(32),
    SMALL_ICONS(24),
    NO_ICONS(0);

    /** Icon size in pixels. */
    private final int size;

    /**
     * Create an icon size option.
     *
     * @param size The icon size.
     */
    IconSize(int size) {
        this.size = size;
    }

    /**
     * Maps a pixel size back to its option, so 24 gives SMALL_ICONS. Any unknown value, such as
     * 16, falls back to LARGE_ICONS.
     */
    public static IconSize fromInt(int value) {
        for (IconSize size : IconSize.values()) {
            if (size.size == value) {
                return size;
            }
        }
        return LARGE_ICONS;
    }

    /**
     * Return the icon size.
     *
     * @return The icon size.
     */
    public int getSize() {
        return size;
    }
}
