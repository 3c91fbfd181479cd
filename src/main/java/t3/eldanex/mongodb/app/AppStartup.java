/*
 * Brings up the desktop application: it creates the SWT display and main window, loads saved
 * state, starts the controller, connection and task services, and then runs the UI event loop
 * until the main shell is disposed. run() must be called on the thread that will own the display,
 * because that thread is stored as uiThread and later decides whether runOffloadedWithPriority
 * spawns a worker or runs inline. Shutdown hooks registered during startup save state, and
 * teardown follows the loop. The same static window and shell fields serve the license, splash and
 * reminder helpers, so those only work after run() has created them.
 */
package t3.eldanex.mongodb.app;

import com.google.common.base.Strings;

import java.nio.file.Path;
import java.security.Security;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.solrinia.analysis.AnalysisService;
import t3.common.errors.reporting.ErrorReporter;
import t3.common.license.License;
import t3.common.license.LicenseManager;
import t3.common.license.account.LicenseCheck;
import t3.common.license.standalone.StandaloneLicense;
import t3.common.license.trial.TrialLicense;
import t3.common.account.AccountSession;
import app.eldanex.gui.AppWindow;
import t3.eldanex.gui.splash.SplashDialog;
import t3.eldanex.gui.splash.SplashType;
import t3.utils.gui.icons.IconLoader;
import app.schedule.TaskRepository;
import t3.schedule.TaskRunHistory;
import app.sharing.ResourcePositionManager;
import t3.h.cache.FolderCache;
import t3.h.cache.ResourceCache;
import t3.h.notify.SharingNotifier;
import t3.utils.AppDirectories;
import t3.utils.AppInfo;
import t3.utils.Feature;
import t3.utils.FeatureFlags;
import t3.utils.HelpLinks;
import t3.utils.NamedThread;
import t3.utils.Platform;
import t3.utils.analytics.ActivityLogger;
import app.utils.connman.ConnectionManager;
import app.utils.connman.ConnectionRegistry;
import t3.utils.connman.version.VersionNumber;
import t3.utils.tools.DumpToolLocator;
import t3.utils.gui.FontUtils;
import t3.utils.gui.dialogs.notifications.Notification;
import t3.utils.gui.dialogs.notifications.NotificationType;
import t3.utils.gui.dialogs.notifications.Notifications;
import t3.utils.gui.preferences.EncryptionPage;
import t3.utils.gui.layout.Placement;
import t3.utils.gui.theming.Theme2;
import t3.utils.settings.AppSettings;
import t3.utils.state.JsonReader;
import t3.utils.state.UiState;
import t3.utils.docking.WidgetUtils;
import t3.utils.swt.debug.ResourceMonitor;
import t3.utils.typescript.TypeScriptEngine;

public class AppStartup {
  private static AppController mainController;
  private static Thread uiThread;
  private static Display display;
  private static Shell mainShell;
  static AppWindow appWindow;
  /**
   * Records whether the navigator was visible just before a license window opened; callers read it
   * through isWindowShown().
   */
  private static boolean windowShown;

  private static final int NORMAL_PRIORITY = 0;
  private static final int HIGH_PRIORITY = 25;

  static {
    // Registering the provider in a static initializer ensures it is in place before any code in
    // run() needs it.
    Security.addProvider(new BouncyCastleProvider());
  }

  public static void run() {

    uiThread = Thread.currentThread();

    // Every uncaught exception is logged, but only those from the UI thread also reach the error
    // reporter.
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
      if (t == uiThread) {
        ErrorReporter.INSTANCE.handleCaughtException(e);
      }

      Logger.error(e, "Uncaught exception on thread {}", t.getName());
    });

    AppInfo.onStartup();
    if (Platform.isWindows()) {
      Display.setAppName("ExampleVendor.Studio3T");
    } else {
      Display.setAppName(AppInfo.getName());
    }

    ResourceMonitor resourceMonitor = null;

    // In debug builds the display comes from the resource monitor, so it can track native
    // resources that are created later.
    if (AppInfo.isDebug()) {
      resourceMonitor = new ResourceMonitor();
      display = resourceMonitor.getDisplay();
    } else {
      display = new Display();
    }

    Theme2.INSTANCE.install(display);

    // log DPI
    logDpi(display);

    // The crash is thrown only when the property equals exactly "true"; any other non-blank value
    // is ignored.
    if (StringUtils.isNotBlank(System.getProperty("3t.force-crash")) && System.getProperty("3t.force-crash").equals("true")) {
      throw new RuntimeException("Forced RuntimeException");
    }

    FontUtils.initialize();

    boolean isFirstRun = AppSettings.getInstance().isFirstRun();
    // Debug builds keep their state in a separate directory, so debug runs never touch the normal
    // saved state.
    Path appStatePath = AppDirectories.resolveDirectory(AppInfo.isDebug() ? "state.debug" : "state");
    StopWatch stopWatch = StopWatch.createStarted();
    JsonReader.init(appStatePath);
    stopWatch.stop();
    // Integer division turns nanoseconds into whole milliseconds, so 2,500,000 ns is logged as 2
    // ms.
    Logger.debug("Initializing state took {} ms", stopWatch.getNanoTime() / 1_000_000);

    // A backup is taken only on later runs, before load() could replace the in-memory state; on a
    // first run there is nothing to back up yet.
    if (!isFirstRun) {
      JsonReader.getInstance().createBackup();
    }
    // The saved session comes back only when session restore is on and the edition has it.
    if (AppInfo.hasFeature(Feature.SESSION_RESTORE) && Boolean.TRUE.equals(AppSettings.getInstance().getSessionRestore())) {
      JsonReader.getInstance().load();
    }
    AppInfo.addShutdownHook(JsonReader.getInstance()::save);

    if (FeatureFlags.TEAM_SHARING.isEnabled()) {
      FolderCache.INSTANCE.setupEventHandler();
      ResourceCache.INSTANCE.setupEventHandler();
      ResourcePositionManager.INSTANCE.setupEventHandler();
      SharingNotifier.INSTANCE.setupEventHandler();
    }

    // The shell is created before the controller and services because they are all handed the
    // window built on it.
    mainShell = new Shell(display, SWT.SHELL_TRIM);
    appWindow = AppWindow.getOrCreate(mainShell);

    configureAppInfo();

    startTypeScriptEngine();
    AppInfo.addShutdownHook(AppStartup::stopTypeScriptEngine);

    LicenseCheck.getInstance().start();

    // The controller has to be initialized and started before its connection manager is registered
    // and passed to the analysis service.
    mainController = new AppController(appWindow);
    mainController.initialize();
    mainController.start();

    ConnectionManager connectionManager = mainController.getConnectionManager();
    ConnectionRegistry.register(connectionManager);
    AnalysisService analysisService = new AnalysisService(connectionManager);
    analysisService.setHideHandler(() -> appWindow.applyHideState(appWindow.getShell()));
    appWindow.setAnalysisService(analysisService);

    Logger.info("DPI resolution:  " + Display.getDefault().getDPI().y);

    appWindow.showWindow();

    if (AppInfo.isDebug() && (resourceMonitor != null) && (System.getProperty("showSwtNativeResourceMonitor") != null)) {
      ResourceMonitor finalResourceMonitor = resourceMonitor;
      WidgetUtils.asyncExec((Runnable) () -> finalResourceMonitor.open(appWindow.getShell(), Collections.singleton("t3.")));
    }

    // Both error handlers dispose the main shell, which ends the event loop below and sends
    // control into the normal shutdown sequence.
    display.setErrorHandler(t -> {
      ErrorReporter.getInstance().handleCaughtException(t);
      // close the app:
      appWindow.getShell().dispose();
    });

    display.setRuntimeExceptionHandler(t -> {
      ErrorReporter.getInstance().handleCaughtException(t);
      appWindow.setSuspended(true);
      // close the app:
      appWindow.getShell().dispose();
    });

    // Passing prepare=true makes any license window record the navigator's visibility before it
    // opens.
    checkLicense(appWindow.getShell());

    // Display feature intro (does nothing if has already been displayed)
    SplashDialog splashDialog = showFeatureIntro(appWindow.getShell());

    // When no splash is shown, startup checks run at once; otherwise a listener is attached to the
    // splash shell and the checks are not run here.
    if (splashDialog == null) {
      appWindow.runStartupChecks();
    } else {
      splashDialog.getShell().addShellListener(new SplashCloseListener());
    }

    checkTrialReminders();

    TaskRepository.getInstance().init();
    TaskRepository.getInstance().start();
    // The resource tree's task folder is one of the window's pending tasks.
    TaskRepository.getInstance().addListener(() -> WidgetUtils.asyncExec(appWindow::runPendingTasks));
    // One run is queued right away so that pending tasks are handled even if the repository never
    // notifies a change.
    WidgetUtils.asyncExec(appWindow::runPendingTasks);
    // A connect stores the connection's last use; the Quickstart's recent connections follow the store.
    ConnectionManager.getInstance().getConnectionStore().addListener(() -> WidgetUtils.asyncExec(appWindow::refreshTabsFromModel));

    TaskRunHistory.INSTANCE.load();
    AppInfo.addShutdownHook(TaskRunHistory.INSTANCE::save);

    UiState.INSTANCE.load();
    AppInfo.addShutdownHook(UiState.INSTANCE::save);

    System.setProperty("org.eclipse.swt.display.useSystemTheme", "false");

    startOldBundleCleaner();
    Logger.info("Application startup took " + (System.currentTimeMillis() - Studio3TApp.startTime) + "ms");

    // Icon preloading and the encryption page handlers are set up only for licenses that are not
    // free.
    if (!AppInfo.getLicense().isFree()) {

      IconLoader.preload();

      EncryptionPage.registerDefaultKeyStoreHandler(new ResetCategoryListener());
      EncryptionPage.registerDefaultSwitchHandler(new AddShortcutListener());
      EncryptionPage.registerPrivateKeyStoreHandler(new RemoveShortcutListener());
    }

    try {
      // This loop is the application's lifetime; it ends only when the main shell is disposed,
      // whether by the user or by the error handlers above.
      while (!mainShell.isDisposed()) {
        pumpEvents();
      }
    } catch (Throwable t) {
      ErrorReporter.getInstance().handleCaughtException(t);
    }

    if (AppInfo.isDebug() && (resourceMonitor != null)) {
      resourceMonitor.stop();
      resourceMonitor.dispose();
    }

    // Teardown runs in this order: shutdown processing first, then the controller, and the display
    // last, since the controller may still use it.
    AppInfo.onShutdown();
    mainController.dispose();
    display.dispose();
  }

  /**
   * Starts a background thread that cleans up old bundles.
   */
  private static void startOldBundleCleaner() {
    final DumpToolLocator dumpTool = DumpToolLocator.getInstance();
    Thread cleaner = new NamedThread(dumpTool, "oldBundleCleaner");
    cleaner.start();
  }

  public static void checkLicense(Shell shell) {
    maybeShowLicense(shell, false, true);
  }

  /**
   * A license that needs login is refreshed first if it is not yet licensed. Then, when forced or
   * when the time check passes, a licensed user who needs no login, has an account session or
   * holds a standalone license sees a restricted window only if the license is free and a check is
   * due; anyone else sees the unrestricted window.
   */
  public static void maybeShowLicense(Shell shell, boolean force, boolean prepare) {
    if (AppInfo.getLicense().requiresLogin()) {
      if (!AppInfo.isLicensed())
        AppInfo.refreshLicense();
    }
    if (force || Instant.now().isAfter(AppInfo.getLastLicenseCheck().plus(0, ChronoUnit.DAYS))) {
      if (AppInfo.isLicensed() && (!AppInfo.getLicense().requiresLogin() || ((new AccountSession().getAccount() != null) || AppInfo.getLicense() instanceof StandaloneLicense))) {
        if (AppInfo.getLicense().isFree()) {
          if (LicenseCheck.getInstance().isCheckDue()) {
            showLicenseWindow(shell, force, prepare, true);
          }
        }
      } else {
        showLicenseWindow(shell, force, prepare, false);
      }
    }
  }

  /**
   * With prepare set, the navigator's visibility is recorded through prepareWindow(); otherwise it
   * is only recorded. A forced call places the dialog at the right and sets the same flag that
   * Windows always sets.
   */
  private static void showLicenseWindow(Shell shell, boolean force, boolean prepare, boolean restricted) {
    if (prepare) {
      prepareWindow();
    } else {
      windowShown = appWindow.getNavigator().isVisible();
    }
    RemoveAllListener nested = new RemoveAllListener(force, restricted);
    ResetShortcutListener checker = new ResetShortcutListener(shell, nested, force ? Placement.RIGHT : Placement.NONE, Platform.isWindows() || force, false, false, force,
        shell);
    checker.open();
  }

  /**
   * windowShown keeps the visibility the navigator had before the call; the navigator is made
   * visible and then hidden again if it had been hidden.
   */
  private static void prepareWindow() {
    windowShown = appWindow.getNavigator().isVisible();
    appWindow.getNavigator().setVisible(true);
    if (!windowShown) {
      appWindow.getNavigator().setVisible(false);
    }
  }


  public static boolean isWindowShown() {
    return windowShown;
  }

  /**
   * Returns the splash only on the first display, so the caller can wait for it to close; the
   * timestamp is saved straight away, so later runs return null.
   */
  private static SplashDialog showFeatureIntro(Shell shell) {
    AppSettings appSettings = AppSettings.getInstance();

    // the splash window has never been shown yet
    if (appSettings.getSplashShownTime() == null) {
      SplashDialog splash = new SplashDialog(shell, SplashType.FEATURES, null);
      splash.show();

      appSettings.setSplashShownTime(AppInfo.currentTimestamp());
      appSettings.save();

      return splash;
    }

    return null;
  }

  private static void checkTrialReminders() {
    // Installs at or above the given version skip every trial reminder.
    if (AppSettings.getInstance().getInstalledVersion().isAtLeast(VersionNumber.of(2023, 4, 0))) {
      return;
    }
    final LicenseManager licenseManager = new LicenseManager();
    final AppSettings appSettings = AppSettings.getInstance();
    final LocalDate today = LocalDate.now();

    final License license = licenseManager.loadLicense();
    if (license instanceof TrialLicense) {
      final TrialLicense trialLicense = (TrialLicense) license;
      final LocalDate trialEndDate = trialLicense.getExpiryDate();
      // The free-edition notice appears once: on a free license whose trial has expired, before
      // any free-edition date has been stored.
      if (AppInfo.getLicense().isFree() && Strings.isNullOrEmpty(appSettings.getFreeEditionDate()) && trialEndDate.isBefore(today)) {
        showFreeEditionNotice();
      }

      if (!Strings.isNullOrEmpty(appSettings.getFreeEditionDate())) {
        // The stored value has the form day-month-year, as written by showFreeEditionNotice, so
        // index 2 is the year, 1 the month and 0 the day. Single-digit parts such as "7-3-…" still
        // parse, because Integer.parseInt accepts them.
        String[] fmDate = appSettings.getFreeEditionDate().split("-");
        final LocalDate freeEditionDate = LocalDate.of(Integer.parseInt(fmDate[2]), Integer.parseInt(fmDate[1]), Integer.parseInt(fmDate[0]));

        // show the limited offer 24 days after the free edition date or the trial end date
        if (AppInfo.getLicense().isFree() && freeEditionDate.plusDays(24).isBefore(today) ||
            AppInfo.getLicense().isFree() && Strings.isNullOrEmpty(appSettings.getLimitedOfferDate()) && (freeEditionDate.plusDays(24).isBefore(today) || trialEndDate.plusDays(24).isBefore(today))) {
          // In the same call that showed the free-edition notice, the free-edition date is today,
          // so its 24-day test fails; the offer can still appear through the trial-end test when
          // no offer date is stored and the trial ended more than 24 days ago.
          showLimitedOfferNotice();
        }
      }
    }
  }

  /**
   * Saving today's date right after the notice is what stops checkTrialReminders from showing it
   * again and starts the 24-day offer countdown.
   */
  public static void showFreeEditionNotice() {
    final LocalDate today = LocalDate.now();

    Notifications.INSTANCE.show(new Notification(NotificationType.INFO, "Welcome to Studio 3T Free!", "You have chosen the Free edition of Studio 3T! "
        + "Could you please complete this short form? It would really help us improve Studio 3T. It "
        + "will only take 1 minute.", "Go to Form", () -> Program.launch("https://survey.example/free-edition"), true));

    // The date is stored without zero padding, in the day-month-year order that
    // checkTrialReminders splits on "-".
    AppSettings.getInstance().setFreeEditionDate(today.getDayOfMonth() + "-" + today.getMonthValue() + "-" + today.getYear());
    AppSettings.getInstance().save();
  }

  public static void showLimitedOfferNotice() {
    final LocalDate today = LocalDate.now();

    Notifications.INSTANCE.show(new Notification(NotificationType.INFO, "Limited time offer",
        "We have a special offer for you.\n15% off: S3T-15-0322\nUse this code at checkout to get 15% off on any of our 1, 2, or 3-year licenses.", "Buy Page",
        () -> Program.launch(HelpLinks.BUY.getUrl()), false));

    AppSettings.getInstance().setLimitedOfferDate(today.getDayOfMonth() + "-" + today.getMonthValue() + "-" + today.getYear());
    AppSettings.getInstance().save();
  }

  /**
   * Handles one pending event, or blocks in sleep() until the display is woken; both loops in this
   * class depend on that wake-up.
   */
  private static void pumpEvents() {
    if (!display.readAndDispatch()) {
      display.sleep();
    }
  }

  /**
   * Uses a cancel flag that is never set, so on the UI thread it waits for the task to finish or
   * its thread to die.
   */
  public static void runOffloaded(Runnable r) {
    runOffloadedWithPriority(r, new AtomicBoolean(false), Thread.NORM_PRIORITY);
  }

  /**
   * On the UI thread the task runs on a new thread while this thread keeps dispatching events, so
   * the UI stays responsive and the call still returns only after the task ends. The priority
   * applies only in that case.
   */
  public static void runOffloadedWithPriority(Runnable r, AtomicBoolean canceled, int priority) {
    // off the UI thread the task runs directly
    if (Thread.currentThread() != uiThread) {
      r.run();
      return;
    }

    AtomicBoolean isFinished = new AtomicBoolean(false);

    Thread t = new NamedThread(() -> {
      try {
        r.run();
      } finally {
        isFinished.set(true);
        // Waking the display makes the pumpEvents() call that is sleeping return, so the loop sees
        // isFinished without waiting for another UI event.
        WidgetUtils.runIfAlive(display, () -> display.wake());
      }
    }, "offload");

    t.setPriority(priority);
    t.start();

    // keep dispatching UI events until the task ends or is canceled
    while (!canceled.get() && !isFinished.get() && t.isAlive()) {
      pumpEvents();
    }
    // The thread is still alive here only when the loop ended through cancellation, so
    // interrupting it asks the cancelled task to stop.
    if (t.isAlive()) {
      t.interrupt();
    }
  }

  /**
   * Sends the build version and a license type string, obtained by visiting the installed license,
   * to the activity logger before it runs.
   */
  private static void configureAppInfo() {
    final License license = AppInfo.getInstalledLicense();
    String licenseString = license.accept(new ShortcutEditDialog());
    ActivityLogger.INSTANCE.setAppVersion(AppInfo.getBuild().getVersion());
    ActivityLogger.INSTANCE.setLicenseType(licenseString);

    // The installed version is written only when none has been stored, as the edition's full name
    // and the build version joined by "$".
    if (Strings.nullToEmpty(AppSettings.getInstance().getInstalledAppVersion()).isEmpty()) {
      AppSettings.getInstance().setInstalledAppVersion(license.getEdition().getFullAppName() + "$" + AppInfo.getBuild().getVersion());
      AppSettings.getInstance().save();
    }

    ActivityLogger.INSTANCE.run();
  }

  private static void startTypeScriptEngine() {
    final long millisBeforeStart = System.currentTimeMillis();

    final TypeScriptEngine engine = TypeScriptEngine.getInstance();

    // The callback reports success together with the time since start() was called; on failure the
    // engine's last error is logged along with it.
    engine.start(success -> {
      final long millis = System.currentTimeMillis() - millisBeforeStart;

      if (success) {
        Logger.info("Startup of TypeScriptEngine succeeded after " + millis + "ms");

        // warm up the engine on a background thread
        new NamedThread(() -> {
          // Three warm-up cycles run off the callback thread, each timed on its own, and
          // finishWarmUp() is called only after all three.
          for (int i = 1; i <= 3; i++) {
            Logger.debug("Warming up the TypeScriptEngine, cycle {}.", i);
            final long warmupStart = System.currentTimeMillis();
            engine.warmUp();
            Logger.debug("Warmup cycle {} completed, took {} ms.", i, (System.currentTimeMillis() - warmupStart));
          }
          engine.finishWarmUp();
        }, "TypeScriptEngineWarmupThread").start();
      } else {
        Logger.info(engine.getLastError(), "Startup of TypeScriptEngine failed after " + millis + "ms");
      }
    });
  }

  private static void stopTypeScriptEngine() {
    final long millisBeforeStart = System.currentTimeMillis();

    final TypeScriptEngine engine = TypeScriptEngine.getInstance();

    // Runs as a shutdown hook; the result and elapsed time are logged in the same way as at
    // startup.
    engine.stop(success -> {
      final long millis = System.currentTimeMillis() - millisBeforeStart;

      if (success) {
        Logger.info("Shutdown of TypeScriptEngine succeeded after " + millis + "ms");
      } else {
        Logger.info(engine.getLastError(), "Shutdown of TypeScriptEngine failed after " + millis + "ms");
      }
    });
  }

  /**
   * Returns quietly when no display exists, so it can be called before a display is ready.
   */
  private static void logDpi(Display display) {
    if (display == null) {
      return;
    }
    Point dpi = display.getDPI();
    Logger.debug(String.format("DPI: %d %d", dpi.x, dpi.y));
  }

  public static Shell getMainShell() {
    return mainShell;
  }

  public static AppWindow getAppWindow() {
    return appWindow;
  }
}
