package app.eldanex.gui;

import t3.utils.settings.AppSettings;

/**
 * Contains the current icon settings.
 */
public class IconSettings {
    /** The initial icon size. */
    static IconSize iconSize = IconSize.LARGE_ICONS;

    /** Whether to show labels or not. */
    static boolean showLabels = true;

    /** Extra row height when labels are shown. */
    private static final int TEXT_ROW_HEIGHT = 37;

    /** Extra row height when labels are hidden. */
    private static final int ICON_ROW_HEIGHT = 17;

    /**
     * Compute the height of the row.
     *
     * @return The row height.
     */
    static int getRowHeight() {
        // Example: LARGE_ICONS with labels gives 32 + 37 = 69 pixels, and NO_ICONS without labels
        // gives 0 + 17 = 17.
        return IconSettings.iconSize.getSize() + (IconSettings.showLabels ? TEXT_ROW_HEIGHT : ICON_ROW_HEIGHT);
    }

    /**
     * Return whether the labels are shown or not.
     *
     * @return True if labels are shown, false otherwise.
     */
    public static boolean isLabelsShown() {
        return IconSettings.showLabels;
    }

    /**
     * Return whether or not icons are hidden.
     *
     * @return True if the icon size is {@code NO_ICONS}.
     */
    public static boolean isNoIcons() {
        return IconSettings.iconSize == IconSize.NO_ICONS;
    }

    /**
     * Return whether the labels are hidden or not.
     *
     * @return True if labels are hidden, false otherwise.
     */
    static boolean isLabelsHidden() {
        return !IconSettings.showLabels;
    }

    /**
     * Set the icon size.
     *
     * @param size The icon size.
     */
    static void setIconSize(IconSize size) {
        // Ignored when the requested size is NO_ICONS and the labels are hidden. In that case nothing is
        // stored or saved.
        if (size == IconSize.NO_ICONS && isLabelsHidden()) {
            return;
        }
        IconSettings.iconSize = size;
        // Every accepted change is written to the settings and saved at once.
        AppSettings.getInstance().setToolbarIconSize(size.getSize());
        AppSettings.getInstance().save();
    }

    /**
     * Set whether labels are visible or not.
     *
     * @param value <code>true</code> if labels must be visible, <code>false</code> otherwise.
     */
    static void setLabelsShown(boolean value) {
        // Labels cannot be hidden while the icons are NO_ICONS, so the toolbar always keeps either
        // icons or labels.
        if (!value && isNoIcons()) {
            return;
        }
        IconSettings.showLabels = value;
        AppSettings.getInstance().setToolbarLabelsShown(value);
        AppSettings.getInstance().save();
    }
}
