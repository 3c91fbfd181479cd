/*
 * Builds a general-settings preferences panel of checkboxes for update checks, background
 * downloads, the Quickstart page, the What's New page and telemetry, and writes their states back
 * into AppSettings when validated. createControl must run first, because it creates the buttons
 * and reads the initial values, and validate later reads those same button fields. Which update
 * checkbox exists depends on the license type given to the constructor, so the one for the other
 * license stays null. Edition flags, administrator policies and ToggleGate can lock a checkbox,
 * fixing its value and adding a suffix to its label. Validating also refreshes the open
 * application window's Quickstart state.
 */
package t3.utils.gui.preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

import app.eldanex.gui.AppWindow;
import t3.utils.AppInfo;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.gates.ToggleGate;
import t3.utils.policy.PolicyReader;
import t3.utils.settings.AppSettings;
import t3.utils.analytics.ActivityLogger;

class GeneralPreferencesPage implements PreferencePage {

    /**
     * Chosen once at construction; both createControl and validate switch on it to decide which
     * update checkbox exists and is saved.
     */
    private final LicenseType licenseType;

    Button checkUpdatesButton;
    Button autoDownloadButton;
    Button notifyUpdatesButton;
    Button quickstartButton = null;
    Button sessionRestoreQuickstartButton;
    private Button whatsNewButton;
    private Button telemetryButton;

    GeneralPreferencesPage(LicenseType licenseType) {
        this.licenseType = licenseType;
    }

    @Override
    public Composite createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(LayoutBuilder.fillDefaults().columns(1).equalWidth(false).margins(10, 10).spacing(10, 10).build());

        // Only one of checkUpdatesButton and notifyUpdatesButton is created here, and code further
        // down relies on the license check to avoid touching the null one.
        switch (licenseType) {
            case CommercialLicenseUser:
                checkUpdatesButton = new Button(composite, SWT.CHECK);
                checkUpdatesButton.setText("Check for new updates");
                checkUpdatesButton.setToolTipText("When checked, we'll check for new releases of this tool periodically.");
                checkUpdatesButton.setSelection(AppSettings.getInstance().isCheckForUpdates());
                checkUpdatesButton.addSelectionListener(new CheckUpdatesListener(this));
                checkUpdatesButton.setLayoutData(LayoutDataBuilder.swtDefaults().align(SWT.LEFT, SWT.TOP).span(1, 1).grab(false, false).build());
                // The restricted-edition check comes first, so it wins over both administrator
                // policies; in that case the checkbox is locked and unchecked whatever the stored
                // setting is.
                if (AppInfo.getInstance().isRestrictedEdition()) {
                    checkUpdatesButton.setEnabled(false);
                    checkUpdatesButton.setSelection(false);
                    checkUpdatesButton.setText(checkUpdatesButton.getText() + " (not available in this edition)");
                } else if (Boolean.TRUE.equals(PolicyReader.getBoolean("DisableManualUpdates"))) {
                    checkUpdatesButton.setEnabled(false);
                    checkUpdatesButton.setSelection(false);
                    checkUpdatesButton.setText(checkUpdatesButton.getText() + " (Managed by Administrator)");
                } else if (PolicyReader.getBoolean("DisableAutomaticUpdates") != null) {
                    checkUpdatesButton.setEnabled(false);
                    checkUpdatesButton.setSelection(!PolicyReader.getBoolean("DisableAutomaticUpdates"));
                    checkUpdatesButton.setText(checkUpdatesButton.getText() + " (Managed by Administrator)");
                }
                break;
            case NonCommercialLicenseUser:
                notifyUpdatesButton = new Button(composite, SWT.CHECK);
                notifyUpdatesButton.setText("Notify me about new updates");
                notifyUpdatesButton.setToolTipText("When checked, we'll let you know about new releases of this tool.");
                notifyUpdatesButton.setSelection(AppSettings.getInstance().isNotifyAboutUpdates());
                notifyUpdatesButton.addSelectionListener(new NotifyUpdatesListener(this));
                notifyUpdatesButton.setLayoutData(LayoutDataBuilder.swtDefaults().align(SWT.LEFT, SWT.TOP).span(1, 1).grab(false, false).build());
                break;
        }

        autoDownloadButton = new Button(composite, SWT.CHECK);
        autoDownloadButton.setText("Automatically download updates in the background");
        autoDownloadButton.setToolTipText("When checked, new updates will be automatically downloaded in the background.");
        // Because && short-circuits, each update checkbox is only read when it matches the license
        // type and so was created. Download stays disabled unless that checkbox was selected when
        // the page was built.
        autoDownloadButton.setEnabled(licenseType.equals(LicenseType.NonCommercialLicenseUser) && notifyUpdatesButton.getSelection()
                || licenseType.equals(LicenseType.CommercialLicenseUser) && checkUpdatesButton.getSelection());
        autoDownloadButton.setSelection(AppSettings.getInstance().isAutoDownloadUpdates());
        autoDownloadButton.setLayoutData(LayoutDataBuilder.swtDefaults().align(SWT.LEFT, SWT.TOP).span(1, 1).grab(false, false).indent(WidgetUtils.scale(20), 0).build());

        // Runs after the enable and selection lines above, so in the restricted edition it
        // overrides both and forces an unchecked, disabled box.
        if (AppInfo.getInstance().isRestrictedEdition()) {
            autoDownloadButton.setEnabled(false);
            autoDownloadButton.setSelection(false);
            autoDownloadButton.setText(autoDownloadButton.getText() + " (not available in this edition)");
        }

        quickstartButton = new Button(composite, SWT.CHECK);
        quickstartButton.setText("Enable Quickstart page");
        quickstartButton.setSelection(AppSettings.getInstance().isQuickstartEnabled());
        quickstartButton.addSelectionListener(new QuickstartListener(this));
        quickstartButton.setLayoutData(LayoutDataBuilder.swtDefaults().build());

        // Boolean.TRUE.equals treats a null session-restore setting as off.
        boolean sessionRestoreEnabled = Boolean.TRUE.equals(AppSettings.getInstance().getSessionRestore());
        this.sessionRestoreQuickstartButton = new Button(composite, SWT.CHECK);
        String title = "Always show Quickstart page on startup when using Session Restore";
        if (!sessionRestoreEnabled)
            title += " (Only with Session Restore enabled)";
        this.sessionRestoreQuickstartButton.setText(title);
        this.sessionRestoreQuickstartButton.setSelection(AppSettings.getInstance().isAlwaysShowQuickstart());
        // Usable only when Quickstart is checked at build time and Session Restore is on;
        // otherwise the stored value is still shown.
        this.sessionRestoreQuickstartButton.setEnabled(quickstartButton.getSelection() && sessionRestoreEnabled);
        this.sessionRestoreQuickstartButton.setLayoutData(LayoutDataBuilder.swtDefaults().indent(WidgetUtils.scale(20), 0).build());

        this.whatsNewButton = new Button(composite, SWT.CHECK);
        whatsNewButton.setText("Show What's New page after updating " + AppInfo.getName() + ".");
        this.whatsNewButton.setSelection(AppSettings.getInstance().isShowWhatsNew());
        this.whatsNewButton.setLayoutData(LayoutDataBuilder.swtDefaults().build());

        this.telemetryButton = new Button(composite, SWT.CHECK);
        telemetryButton.setText("Help improve " + AppInfo.getName() + " by contributing anonymous telemetry data");
        telemetryButton.setToolTipText("When checked, we'll send completely anonymous telemetry data periodically to help improve " + AppInfo.getName() + ".");
        telemetryButton.setSelection(AppSettings.getInstance().isTelemetryEnabled());
        telemetryButton.setLayoutData(LayoutDataBuilder.swtDefaults().align(SWT.LEFT, SWT.TOP).span(1, 1).grab(false, false).build());

        // When telemetry is administrator-managed, the box shows the inverse of
        // ToggleGate.isDisabled and cannot be changed, which makes validate skip saving it.
        if (ToggleGate.isManaged()) {
            telemetryButton.setEnabled(false);
            telemetryButton.setSelection(!ToggleGate.isDisabled());
            telemetryButton.setText(telemetryButton.getText() + " (Managed by Administrator)");
        }

        Label telemetryInfo = new Label(composite, SWT.WRAP);
        // The width hint of 300 lets the SWT.WRAP label break its long text into lines instead of
        // widening the page, and -1 leaves the height to be computed.
        telemetryInfo.setLayoutData(LayoutDataBuilder.create().grab(true, false).hint(300, -1).build());
        telemetryInfo.setText(
                        "If you agree to contribute, " + AppInfo.getName() + " will securely send completely anonymous telemetry data about the high-level features that are used within the application back to Northwind Labs. " +
                        "The telemetry data is invaluable in helping us more deeply understand user needs and to prioritize new features and improvements in subsequent releases." + "\n\n" +
                        AppInfo.getName() + " is committed to protecting your privacy. We will never collect your name, address, or any other personal information. " +
                        "It's safe, secure and completely anonymous.\n\n" +
                        "We welcome and greatly appreciate your contribution in helping make " + AppInfo.getName() + " even better."
        );

        Link learnMore = new Link(composite, SWT.NONE);
        learnMore.setText("<a>Learn more</a>");
        learnMore.addSelectionListener(new LearnMoreListener(this));

        return composite;
    }

    @Override
    public ValidationError validate() {
        applyQuickstartSettings();
        AppSettings.getInstance().setShowWhatsNew(whatsNewButton.getSelection());

        // Report differences in telemetry to tracking system.
        if (telemetryButton.getEnabled()) {
            // The stored value must be read before setTelemetryEnabled below, so that only a real
            // off-to-on or on-to-off change sends an event.
            boolean enableTelemetryBeforeChanges = AppSettings.getInstance().isTelemetryEnabled();
            boolean enableTelemetryAfterChanges = telemetryButton.getSelection();
            if (!enableTelemetryBeforeChanges && enableTelemetryAfterChanges)
                ActivityLogger.INSTANCE.sendTelemetryEnabled();
            else if (enableTelemetryBeforeChanges && !enableTelemetryAfterChanges)
                ActivityLogger.INSTANCE.sendTelemetryDisabled();

            AppSettings.getInstance().setTelemetryEnabled(enableTelemetryAfterChanges);
        }

        switch (licenseType) {
            case CommercialLicenseUser:
                // Writes nothing when the box is locked by edition or policy, so the stored
                // preferences survive. One checkbox drives both the check and notify settings.
                if (checkUpdatesButton.getEnabled()) {
                    AppSettings.getInstance().setCheckForUpdates(checkUpdatesButton.getSelection());
                    AppSettings.getInstance().setNotifyAboutUpdates(checkUpdatesButton.getSelection());
                }
                break;
            case NonCommercialLicenseUser:
                // Non-commercial users have no lock, so both update settings always follow this
                // checkbox.
                AppSettings.getInstance().setNotifyAboutUpdates(notifyUpdatesButton.getSelection());
                AppSettings.getInstance().setCheckForUpdates(notifyUpdatesButton.getSelection());
                break;
        }
        // Saved without any enabled check. In the restricted edition the selection was cleared in
        // createControl, so false is stored.
        AppSettings.getInstance().setAutoDownloadUpdates(autoDownloadButton.getSelection());

        return null;
    }

    /**
     * Saves the two Quickstart checkboxes, then updates the running window if there is one. The
     * settings are still written when no window exists.
     */
    private void applyQuickstartSettings() {
        // Captured before the write so it can be compared with the value read back afterwards.
        boolean before = AppSettings.getInstance().isQuickstartEnabled();

        AppSettings.getInstance().setQuickstartEnabled(quickstartButton.getSelection());
        AppSettings.getInstance().setAlwaysShowQuickstart(sessionRestoreQuickstartButton.getSelection());

        // Read back from AppSettings rather than the button, so the comparison uses the stored
        // values.
        boolean after = AppSettings.getInstance().isQuickstartEnabled();

        AppWindow appWindow = AppWindow.getInstance();
        if (appWindow == null) return;

        // quickstartToggled fires only on a real change, while the Quickstart is refreshed every time.
        if (before != after) {
            appWindow.getTabs().refreshWindow(false, true);
        }

        appWindow.getTabs().saveQuickstart();
        // Both the shell and its handler are null-checked before the Quickstart menu item is
        // updated.
        if (appWindow.getShell() != null && appWindow.getHandler(appWindow.getShell()) != null) {
            appWindow.getHandler(appWindow.getShell()).updateQuickstartItem();
        }
    }

}
