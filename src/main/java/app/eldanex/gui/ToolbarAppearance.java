package app.eldanex.gui;

import t3.utils.docking.WidgetUtils;
import t3.utils.settings.AppSettings;

/**
 * How the global toolbar looks: icon size and whether labels show. Changes are saved to the
 * settings. Without icons the labels always show.
 */
final class ToolbarAppearance {
    static IconSize iconSize = IconSize.LARGE_ICONS;
    static boolean showLabels = true;

    private ToolbarAppearance() {
    }

    static void setIconSize(IconSize size) {
        iconSize = size;
        if (size == IconSize.NO_ICONS) {
            showLabels = true;
        }
        save();
    }

    static void setLabelsShown(boolean shown) {
        showLabels = shown || isNoIcons();
        save();
    }

    static boolean isNoIcons() {
        return iconSize == IconSize.NO_ICONS;
    }

    static boolean isLabelsHidden() {
        return !showLabels;
    }

    /** The toolbar's height: the icons, the label line below them, and a margin. */
    static int getRowHeight() {
        return WidgetUtils.scale(iconSize.getSize() + (showLabels ? 18 : 0) + 8);
    }

    private static void save() {
        AppSettings.getInstance().setToolbarIconSize(iconSize.getSize());
        AppSettings.getInstance().setToolbarLabelsShown(showLabels);
        AppSettings.getInstance().save();
    }
}
