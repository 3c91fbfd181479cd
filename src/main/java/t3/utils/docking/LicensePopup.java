/*
 * Reads the current licence and turns it into a message. When there is one, it records the message
 * in the notification area and shows a small always-on-top tool window at the bottom right of the
 * parent. A display timer disposes that window after the given time unless a click already did.
 */
package t3.utils.docking;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.common.license.License;
import t3.common.license.account.LicenseCheck;
import t3.common.license.trial.TrialLicense;
import t3.eldanex.gui.output.OutputPanel;
import t3.utils.gui.dialogs.notifications.Notification;
import t3.utils.gui.dialogs.notifications.NotificationType;

/**
 * A banner in the corner of the main window about a running trial or an expired licence. It is
 * also listed in the notification area.
 */
public class LicensePopup {

    private final Shell parent;
    private final OutputPanel notificationArea;

    public LicensePopup(Shell parent, OutputPanel notificationArea) {
        this.parent = parent;
        this.notificationArea = notificationArea;
    }

    /** Shows the banner for the given number of seconds; a click closes it sooner. */
    public void show(int seconds) {
        String text = describe(LicenseCheck.getInstance().getLicense());
        // A licence that is neither expired nor a trial yields no message, so nothing is shown or
        // recorded.
        if (text == null || WidgetUtils.isDisposed(parent)) {
            return;
        }
        if (notificationArea != null) {
            notificationArea.addNotification(new Notification(NotificationType.INFO, "License", text, null, null, false));
        }
        // NO_FOCUS keeps the banner from taking keyboard focus from the main window.
        Shell banner = new Shell(parent, SWT.TOOL | SWT.ON_TOP | SWT.NO_FOCUS);
        banner.setLayout(LayoutBuilder.create().margins(10, 8).build());
        Label label = new Label(banner, SWT.WRAP);
        label.setText(text);
        label.addListener(SWT.MouseDown, e -> banner.dispose());
        banner.pack();
        Rectangle area = parent.getBounds();
        Point size = banner.getSize();
        // Example at 96 DPI: a parent at (0,0) sized 1000x800 and a 200x50 banner give (780, 710),
        // 20 and 40 pixels in from the corner.
        banner.setLocation(area.x + area.width - size.x - WidgetUtils.scale(20), area.y + area.height - size.y - WidgetUtils.scale(40));
        banner.setVisible(true);
        parent.getDisplay().timerExec(seconds * 1000, () -> {
            if (!banner.isDisposed()) banner.dispose();
        });
    }

    private static String describe(License license) {
        if (license == null) return null;
        // Expiry is checked first, so an expired trial gets the expired message.
        if (license.isExpired()) return "Your license has expired.";
        if (license instanceof TrialLicense) return "Your trial ends in " + ((TrialLicense) license).getRemainingDays() + " days.";
        return null;
    }
}
