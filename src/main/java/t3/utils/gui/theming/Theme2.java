package t3.utils.gui.theming;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * The theme in use for this run: chosen once at start, it styles new widgets of a custom theme,
 * tells which icon folder and page styling to use, and whether it is dark.
 */
public enum Theme2 {
    INSTANCE;

    private UiTheme theme = UiTheme.DEFAULT;

    public void apply(UiTheme theme) {
        this.theme = theme == null ? UiTheme.DEFAULT : theme;
    }

    UiTheme getTheme() {
        return theme;
    }

    public boolean isDark() {
        return theme == UiTheme.DARK;
    }

    /** True when a custom theme replaces the operating system's styling. */
    public boolean isCustom() {
        return theme != UiTheme.DEFAULT;
    }

    /** Dark pages are hidden until loaded, so no white page flashes before the styling applies. */
    public boolean isBrowserHiddenUntilLoaded() {
        return isDark();
    }

    public String getIconFolder() {
        return isDark() ? "t3/utils/Icons8/dark/" : "t3/utils/Icons8/";
    }

    /** CSS that gives bundled HTML pages the theme's colours. */
    public String getStylingCss() {
        return "body { background-color: " + hex("quickstart-background") + "; color: " + hex("text") + "; }\n"
                + "a { color: " + hex("links") + "; }\n";
    }

    private static String hex(String key) {
        Color c = Theme.getColor(key);
        return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
    }

    /** Gives every new control of the display the theme's colours when a custom theme is on. */
    public void install(Display display) {
        if (!isCustom()) {
            return;
        }
        display.addListener(SWT.Skin, e -> {
            if (e.widget instanceof Control control && !control.isDisposed()) {
                control.setBackground(Theme.getColor("primary-background"));
                control.setForeground(Theme.getColor("text"));
            }
        });
    }
}
