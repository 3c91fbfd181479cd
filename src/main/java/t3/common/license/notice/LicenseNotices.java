package t3.common.license.notice;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.eclipse.swt.widgets.Shell;

import t3.common.license.License;
import t3.utils.AppInfo;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * Notices about the limits of the licence in force, each shown once per session.
 */
public final class LicenseNotices {

    private static final Set<String> shown = ConcurrentHashMap.newKeySet();

    private LicenseNotices() {
    }

    /**
     * A trial grants every feature, but with limited row counts.
     */
    public static boolean isRowLimited() {
        return AppInfo.getLicense().isTrial();
    }

    /**
     * Shows the notice with the given id unless it was shown before; message gets the licence's name.
     */
    public static void showNotice(Shell parent, String title, Function<String, String> message, String id) {
        if (shown.add(id)) {
            License license = AppInfo.getLicense();
            MessageDialogs.showInfo(parent, title, message.apply(license.isTrial() ? "full product trial"
                    : license.getEdition().getFullAppName() + " license"));
        }
    }
}
