package t3.utils;

import java.time.Instant;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.utils.connman.ServerVersion;
import t3.common.license.License;
import t3.common.license.LicenseManager;
import t3.common.license.NoLicense;
import t3.common.license.account.LicenseCheck;
import t3.common.license.store.LicenseStore;

/**
 * Name, build and licence state of the running program, its shutdown hooks and its feature checks.
 * The features of an edition come from an edition-to-feature map; a user without an active licence
 * gets the Free edition unless the build requires a licence. Build settings are system properties:
 * 3t.version, 3t.debug, 3t.development, 3t.requireLicense, 3t.localLicense, 3t.restrictedEdition
 * and 3t.disableCertificateFileTrust.
 */
public final class AppInfo {

    private static final String NAME = "DataDesk";
    private static final AppInfo INSTANCE = new AppInfo();
    private static final Map<Edition, Set<Feature>> FEATURES = new EnumMap<>(Edition.class);
    private static final List<Runnable> shutdownHooks = new CopyOnWriteArrayList<>();
    private static final AtomicBoolean shutDown = new AtomicBoolean();
    private static final LicenseWatcher licenseWatcher = new LicenseWatcher();
    private static Build build = new Build();
    private static volatile License license = NoLicense.INSTANCE;
    private static volatile License installed = NoLicense.INSTANCE;
    private static volatile Instant lastLicenseCheck = Instant.EPOCH;

    static {
        for (Edition edition : Edition.values()) {
            FEATURES.put(edition, EnumSet.noneOf(Feature.class));
        }
        for (Feature feature : Feature.values()) {
            feature.getEnablingEditions().forEach(edition -> FEATURES.get(edition).add(feature));
        }
    }

    private AppInfo() {
    }

    public static AppInfo getInstance() {
        return INSTANCE;
    }

    public static String getName() {
        return NAME;
    }

    public static Build getBuild() {
        return build;
    }

    public static boolean isDebug() {
        return Boolean.getBoolean("3t.debug");
    }

    public static boolean isDevelopment() {
        return Boolean.getBoolean("3t.development");
    }

    /**
     * Reads the build settings; the first call at start.
     */
    public static void init() {
        build = new Build();
        Logger.info("{} {}{}", NAME, build.getVersion(), isDevelopment() ? " (development)" : "");
    }

    /**
     * Makes the shutdown hooks run also when the process ends without onShutdown.
     */
    public static void onStartup() {
        Runtime.getRuntime().addShutdownHook(new Thread(AppInfo::onShutdown, "Shutdown hooks"));
    }

    public static void addShutdownHook(Runnable hook) {
        shutdownHooks.add(hook);
    }

    /**
     * Runs the shutdown hooks once, in the order they were added.
     */
    public static void onShutdown() {
        if (!shutDown.compareAndSet(false, true)) {
            return;
        }
        for (Runnable hook : shutdownHooks) {
            try {
                hook.run();
            } catch (RuntimeException e) {
                Logger.error(e, "A shutdown hook failed");
            }
        }
    }

    /**
     * Adds the window icons, drawn in the sizes the platforms ask for.
     */
    public static void loadIcons(List<Image> icons) {
        Display display = Display.getCurrent();
        for (int size : new int[] {16, 32, 48, 64, 128}) {
            Image image = new Image(display, size, size);
            GC gc = new GC(image);
            gc.setBackground(new Color(0, 120, 215));
            gc.fillRoundRectangle(0, 0, size, size, size / 3, size / 3);
            gc.setForeground(display.getSystemColor(SWT.COLOR_WHITE));
            String letter = NAME.substring(0, 1);
            Point extent = gc.textExtent(letter);
            gc.drawText(letter, (size - extent.x) / 2, (size - extent.y) / 2, true);
            gc.dispose();
            icons.add(image);
        }
    }

    // ---- licence

    /**
     * The licence in force: the trial while it runs, else the best other licence.
     */
    public static License getLicense() {
        return license;
    }

    /**
     * The licence apart from the trial, the one a trial falls back to.
     */
    public static License getActiveLicense() {
        return new LicenseManager().getLicense();
    }

    public static License getTrialLicense() {
        return new LicenseManager().getTrialLicense();
    }

    /**
     * The licence the licence server assigned to the signed-in account.
     */
    public static License getRemoteLicense() {
        return LicenseCheck.getInstance().getLicense();
    }

    /**
     * The licence last applied, see applyNewLicense.
     */
    public static License getInstalledLicense() {
        return isLicenseConfirmed() ? license : installed;
    }

    public static void refreshLicense() {
        LicenseManager manager = new LicenseManager();
        License trial = manager.getTrialLicense();
        License next = trial.isActive() ? trial : manager.getLicense();
        boolean changed = !next.getName().equals(license.getName()) || next.isActive() != license.isActive();
        license = next;
        lastLicenseCheck = Instant.now();
        if (changed) {
            licenseWatcher.changed();
        }
    }

    /**
     * Puts a licence in force. Only tests call this.
     */
    static void setLicenseForTest(License testLicense) {
        license = testLicense;
    }

    public static boolean isLicensed() {
        return license.isActive();
    }

    public static Instant getLastLicenseCheck() {
        return lastLicenseCheck;
    }

    public static Instant currentTimestamp() {
        return Instant.now();
    }

    /**
     * A licence is in force and none was applied before.
     */
    public static boolean hasNewLicense() {
        return LicenseStore.get("installed") == null && !license.isNone();
    }

    public static boolean hasChangedLicense() {
        return LicenseStore.get("installed") != null && !isLicenseConfirmed();
    }

    public static boolean isLicenseConfirmed() {
        return license.getName().equals(LicenseStore.get("installed"));
    }

    public static void applyNewLicense() {
        installed = license;
        LicenseStore.set("installed", license.getName());
    }

    public static void applyChangedLicense() {
        applyNewLicense();
    }

    /**
     * True when the licence records were written by a newer version of the program.
     */
    public static boolean hasNewerLicenseKey() {
        String version = LicenseStore.get("version");
        return version != null && compareVersions(version, build.getVersion()) > 0;
    }

    public static boolean hasAccountRegistration() {
        return "true".equals(LicenseStore.get("registered"));
    }

    public static void setAccountRegistration(boolean registered) {
        LicenseStore.set("registered", registered ? "true" : null);
    }

    public static LicenseWatcher getLicenseWatcher() {
        return licenseWatcher;
    }

    // ---- features

    /**
     * Whether the edition in force includes the feature; a null feature needs no licence.
     */
    public static boolean hasFeature(Feature feature) {
        Edition edition = license.isActive() ? license.getEdition() : INSTANCE.isFreeEditionDisabled() ? null : Edition.FREE;
        return feature == null || edition != null && FEATURES.get(edition).contains(feature);
    }

    /**
     * Restricted editions hide what they lack; the others show it locked.
     */
    public static boolean isFeatureVisible(Feature feature) {
        return hasFeature(feature) || !INSTANCE.isRestrictedEdition();
    }

    /**
     * Like hasFeature, but tells the user which edition includes a missing feature.
     */
    public static boolean checkFeature(Shell shell, Feature feature) {
        return FeatureGate.isAvailable(shell, feature);
    }

    public boolean isFeatureGated() {
        return Arrays.stream(Feature.values()).anyMatch(feature -> !hasFeature(feature));
    }

    public boolean isTrial() {
        return license.isTrial();
    }

    public Edition getEdition() {
        return license.getEdition();
    }

    public boolean isCommercial() {
        return license.isCommercial();
    }

    public boolean isFreeEditionDisabled() {
        return build.requiresLicense();
    }

    public boolean isRestrictedEdition() {
        return Boolean.getBoolean("3t.restrictedEdition");
    }

    public boolean isHistoryUnavailable() {
        return !hasFeature(Feature.SAVED_QUERIES_AND_HISTORY);
    }

    public boolean isCertificateFileTrustSupported() {
        return !Boolean.getBoolean("3t.disableCertificateFileTrust");
    }

    private static int compareVersions(String a, String b) {
        String[] first = a.split("\\.");
        String[] second = b.split("\\.");
        for (int i = 0; i < Math.max(first.length, second.length); i++) {
            int result = Integer.compare(versionPart(first, i), versionPart(second, i));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static int versionPart(String[] parts, int index) {
        String digits = index < parts.length ? parts[index].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /**
     * The build of the program: its product id, version and licensing mode.
     */
    public static final class Build {

        private final String version = System.getProperty("3t.version", "1.0.0");
        private final boolean requiresLicense = Boolean.getBoolean("3t.requireLicense");
        private final boolean localLicense = Boolean.getBoolean("3t.localLicense");

        private Build() {
        }

        public String getId() {
            return NAME.toLowerCase(Locale.ROOT);
        }

        public String getVersion() {
            return version;
        }

        public ServerVersion.Release getRelease() {
            return ServerVersion.Release.parse(version);
        }

        /**
         * A build without the Free edition, which can't be used without a licence.
         */
        public boolean requiresLicense() {
            return requiresLicense;
        }

        /**
         * Whether the window checks the licence in force rather than the licence server's.
         */
        public boolean usesLocalLicense() {
            return localLicense;
        }
    }

    /**
     * Runs its listeners whenever the licence in force changes.
     */
    public static final class LicenseWatcher {

        private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

        public void onChange(Runnable listener) {
            listeners.add(listener);
        }

        private void changed() {
            listeners.forEach(Runnable::run);
        }
    }
}
