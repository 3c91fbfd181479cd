package t3.eldanex.gui.history;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionKind;
import app.utils.connman.HistorySetting;
import t3.core.history.HistoryLocations;
import t3.utils.AppInfo;
import t3.utils.Feature;
import t3.utils.settings.AppSettings;

/**
 * Collection history as a whole: whether the edition offers it, whether a connection keeps it, and
 * the Collection History tabs that are open.
 */
public final class CollectionTabs {

    private CollectionTabs() {
    }

    /** Whether the licence offers Collection history at all. */
    public static boolean isEnabled() {
        return AppInfo.hasFeature(Feature.SAVED_QUERIES_AND_HISTORY);
    }

    /**
     * Whether the connection keeps deleted documents: its own setting, else the global one.
     */
    public static boolean supportsHelper(ConnectionKind kind, ConnectionConfig config) {
        if (!isEnabled() || config.historySetting == HistorySetting.ALWAYS_DISABLED) {
            return false;
        }
        return config.historySetting == HistorySetting.ALWAYS_ENABLED || AppSettings.getInstance().isCollectionHistoryEnabled();
    }

    /** History was switched on: its folder is made ready. */
    public static void enable() {
        try {
            Files.createDirectories(HistoryLocations.HISTORY_DIRECTORY);
        } catch (IOException e) {
            Logger.error(e);
        }
    }

    /** History was switched off: its open tabs close. */
    public static void disable() {
        closeTabs();
    }

    public static void onLicenseChanged() {
        if (!isEnabled()) {
            closeTabs();
        }
    }

    /** The Collection History tabs in all windows of the current display. */
    public static List<CollectionHistoryTab> getOpenTabs() {
        List<CollectionHistoryTab> tabs = new ArrayList<>();
        Display display = Display.getCurrent();
        if (display != null) {
            for (Shell shell : display.getShells()) {
                collect(shell, tabs);
            }
        }
        return tabs;
    }

    private static void collect(Control control, List<CollectionHistoryTab> tabs) {
        if (control instanceof CollectionHistoryTab) {
            tabs.add((CollectionHistoryTab) control);
        } else if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                collect(child, tabs);
            }
        }
    }

    private static void closeTabs() {
        for (CollectionHistoryTab tab : getOpenTabs()) {
            tab.getTabItem().dispose();
        }
    }
}
