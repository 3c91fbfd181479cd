/*
 * Entry point that prepares the process before the main UI starts. It sets SWT and JNA properties,
 * configures logging, rejects some JVM options and checks that the settings directory is
 * reachable. Next it loads app info, settings and the license store, then runs the setup wizard
 * and an encryption upgrade prompt on a temporary display. Any of these steps can end the process
 * through System.exit; only when all pass does control move to AppStartup.run, which creates its
 * own display.
 */
package t3.eldanex.mongodb.app;

import com.google.common.base.Strings;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Security;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Configurator;
import org.pmw.tinylog.Level;
import org.pmw.tinylog.Logger;
import org.pmw.tinylog.labelers.CountLabeler;
import org.pmw.tinylog.policies.Policy;
import org.pmw.tinylog.policies.SizePolicy;
import org.pmw.tinylog.writers.ConsoleWriter;
import org.pmw.tinylog.writers.RollingFileWriter;

import t3.common.license.License;
import t3.common.license.LicenseReport;
import t3.common.license.account.AccountLicense;
import t3.common.license.account.LicenseCheck;
import t3.common.license.store.LicenseStore;
import t3.common.license.trial.LicenseSetupDialog;
import t3.eldanex.gui.setup.SetupWizard;
import t3.utils.gui.icons.IconLoader;
import t3.utils.AppDirectories;
import t3.utils.AppInfo;
import t3.utils.Platform;
import t3.utils.crypto.EncryptionAlgorithm;
import t3.utils.crypto.store.SecretStore;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.theming.Theme2;
import t3.utils.settings.AppSettings;
import t3.utils.state.StateWriter;
import t3.utils.docking.WidgetUtils;

public class Studio3TApp {
  /**
   * Set when the class loads, before main runs; AppStartup reads it to log total startup time.
   */
  public static long startTime = System.currentTimeMillis();

  static {
    // Registers Bouncy Castle at class load; a repeated addProvider for the same provider name
    // returns -1 and adds nothing.
    Security.addProvider(new BouncyCastleProvider());
  }

  public static void main(final String[] args) {
    // Set before any Display is created: macOS turns SWT auto-scaling off, and other platforms use
    // integer200.
    System.setProperty("swt.autoScale", Platform.isMac() ? "false" : "integer200");
    System.setProperty("jna.nosys", "true");

    // Logging is configured first, so the later checks and exits can write to the log file.
    configureLogging();

    AppBootstrap.init();

    RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
    List<String> arguments = runtimeMxBean.getInputArguments();
    // Outside debug mode, a blocking JVM option shows an error and ends the process with status 1.
    if (hasBlockingVmOptions(arguments)) {
      showAgentError(arguments);
      System.exit(1);
    }
    if (!checkUserHomeAccess()) {
      System.exit(1);
    }
    AppInfo.init();
    AppSettings.load();
    AppSettings appSettings = AppSettings.getInstance();
    appSettings.initialize();
    LicenseStore.load();

    // A stored license key that only newer builds recognise stops startup with status -1 after a
    // message.
    if (AppInfo.hasNewerLicenseKey()) {
      showLicenseDowngradeMessage();
      System.exit(-1);
    }

    // apply the theme before the first display is created
    Theme2.INSTANCE.apply(AppSettings.getInstance().getTheme());
    Display display = new Display();
    Theme2.INSTANCE.install(display);
    SecretStore.whenReady(() -> IconLoader.preload());

    // The wizard and the encryption prompt share this temporary display, which the finally block
    // disposes; any exception from them ends the process with status -1.
    try {
      runSetupWizard(display);
      checkEncryptionUpdate(display);
    } catch (Exception e) {
      Logger.error(e, "Unexpected exception while running setup wizard.");
      System.exit(-1);
    } finally {
      display.dispose();
    }

    // The license report is logged only when --log-licenses appears exactly as an argument.
    if (Arrays.stream(args).anyMatch(f -> f.equals("--log-licenses"))) {
      Logger.info(LicenseReport.create());
    }

    AppStartup.run();
  }

  private static void showAgentError(List<String> arguments) {
    // The header depends on whether any -javaagent argument exists; with none, the block came from
    // the attach setting.
    List<String> agentArgs = arguments.stream().filter(t -> t.startsWith("-javaagent")).collect(Collectors.toList());
    String header = null;
    if (agentArgs.isEmpty()) {
      Logger.error("Virtual machine was started using -XX:-DisableAttachMechanism");
      header = "Illegal Virtual Machine option";
    } else {
      Logger.error("Java Agent found: " + agentArgs);
      header = "Attached Java Agents found";
    }
    // A Display is created just for this parentless dialog and disposed afterwards.
    Display display = new Display();
    try {
      MessageDialog.openError(null, AppInfo.getName() + " - Failure", header);
    } finally {
      display.dispose();
    }
  }

  /**
   * Outside of debug mode, Java agents are rejected and the JVM must be started
   * with -XX:+DisableAttachMechanism.
   */
  private static boolean hasBlockingVmOptions(List<String> arguments) {
    // For example, with only -XX:+DisableAttachMechanism and no agent, this returns false. With no
    // attach option, or with both the + and - forms, attachDisabled is false and it returns true
    // unless in debug mode.
    boolean javaAgents = arguments.stream().anyMatch(s -> s.startsWith("-javaagent"));
    boolean attachDisabled = arguments.stream().anyMatch(s -> s.startsWith("-XX:+DisableAttachMechanism"))
        && arguments.stream().noneMatch(s -> s.startsWith("-XX:-DisableAttachMechanism"));
    return (javaAgents || !attachDisabled) && !AppInfo.isDebug();
  }

  private static void runSetupWizard(Display display) {
    SetupWizard setupWizard = new SetupWizard();
    if (!setupWizard.runSetupWizard()) {
      // Exit program if the wizard was not completed
      System.exit(-1);
    }

    final Shell shell = new Shell(display, SWT.SHELL_TRIM);

    WidgetUtils.setWidgetId(shell, "AppWindow.shell.");

    // This shell is never opened here; it is handed to SecretStore.
    SecretStore.setShell(shell);

    AppInfo.refreshLicense();

    // Only one branch runs. An unconfirmed new license is applied directly, and an unconfirmed
    // changed license is applied only if the dialog is confirmed. Otherwise the last license check
    // time is set to now and saved.
    if (AppInfo.hasNewLicense() && !AppInfo.isLicenseConfirmed()) {
      AppInfo.applyNewLicense();
    } else if (AppInfo.hasChangedLicense() && !AppInfo.isLicenseConfirmed()) {
      final License existingLicense = AppInfo.getInstalledLicense();
      final License scannedLicense = AppInfo.getLicense();

      final LicenseSetupDialog dialog = new LicenseSetupDialog(AppInfo.currentTimestamp(), existingLicense.isExpired() || existingLicense.isNone(), scannedLicense instanceof AccountLicense);
      if (dialog.confirm()) {
        AppInfo.applyChangedLicense();
      }
    } else {
      AppSettings.getInstance().setLastLicenseCheck(AppInfo.currentTimestamp());
      AppSettings.getInstance().save();
    }

    // Unlicensed installs get the longer check delay, 10000 against 4000.
    if (!AppInfo.isLicensed()) {
      LicenseCheck.getInstance().setCheckDelay(10000);
    } else {
      LicenseCheck.getInstance().setCheckDelay(4000);
    }

    // Refreshed again after the changes above. If still unlicensed while account registration is
    // on, registration is switched off and the license is refreshed a third time.
    AppInfo.refreshLicense();
    if (!AppInfo.isLicensed() && AppInfo.hasAccountRegistration()) {
      AppInfo.setAccountRegistration(false);
      AppInfo.refreshLicense();
    }
  }

  private static void checkEncryptionUpdate(Display display) {
    // Only settings still on AES_CBC see the prompt. Button 0 switches to AES_GCM, and any other
    // result exits with status -1.
    if (AppSettings.getInstance().getEncryptionAlgorithm().equals(EncryptionAlgorithm.AES_CBC)) {
      int res = MessageDialogs.open(display.getActiveShell(), "Encryption",
          "To ensure your passwords and incremental execution states are securely stored, we have updated our encryption algorithm. Once updated, you will not be able to use them if you install version 2023.2 of Studio 3T or older.\n\nSo that your data will be protected with our newest security encryption, you must update now to use Studio 3T.",
          SWT.ICON_INFORMATION, new String[] {" Update encryption and continue ", "Exit Studio 3T"}, 0);

      if (res == 0) {
        AppSettings.getInstance().setEncryptionAlgorithm(EncryptionAlgorithm.AES_GCM);
      } else {
        System.exit(-1);
      }
    }
    display.dispose();
  }

  public static void configureLogging() {
    Path logPath = AppDirectories.resolveFile("log.txt");
    // Without a resolvable path, the error goes through tinylog's default setup and the
    // configuration is left unchanged.
    if (logPath == null) {
      Logger.error("Unable to configure logging.");
      return;
    }

    // log.txt rolls over at 4 MiB and keeps up to 10 numbered backups. The three named classes are
    // held at INFO, while everything else uses resolveLogLevel.
    Configurator configurator = Configurator.defaultConfig()
        .writer(new RollingFileWriter(logPath.toString(), 10, new CountLabeler(), new Policy[] {new SizePolicy(4 * 1024 * 1024)}),
            "{date:yyyy-MM-dd'T'HH:mm:ssZ} [{thread}] {class}.{method}()\\n{level}: {message}")
        .level(AppBootstrap.class, Level.INFO).level(StateWriter.class, Level.INFO).level(AppController.class, Level.INFO).level(resolveLogLevel());
    // The 3t.logToConsole property, with any value, also mirrors log output to the console.
    if (System.getProperties().containsKey("3t.logToConsole")) {
      configurator.addWriter(new ConsoleWriter());
    }
    configurator.activate();
  }

  /**
   * 3t.logToConsole forces DEBUG. Otherwise a non-empty 3t.logLevel is uppercased and matched by
   * name, so info becomes INFO and an unknown name makes Level.valueOf throw
   * IllegalArgumentException. Otherwise the level is WARNING.
   */
  private static Level resolveLogLevel() {
    if (System.getProperties().containsKey("3t.logToConsole")) {
      return Level.DEBUG;
    }
    if (System.getProperties().containsKey("3t.logLevel") && !Strings.isNullOrEmpty(System.getProperty("3t.logLevel"))) {
      return Level.valueOf(System.getProperty("3t.logLevel").toUpperCase());
    }
    return Level.WARNING;
  }

  private static void showLicenseDowngradeMessage() {
    // Runs before any other display exists, so it builds a short-lived Display and Shell;
    // disposing the display also disposes the shell.
    Display display = new Display();
    Shell shell = new Shell(display);

    MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
    messageBox.setText("Update Studio 3T");
    messageBox.setMessage(
        "It looks like you have a previously installed license key that is only recognized by newer versions of Studio 3T. Perhaps you downgraded to an older version?\n\nYou will need to install one of the latest versions of Studio 3T for your license to work.");
    messageBox.open();

    display.dispose();
  }

  /**
   * Shows an error if the application directory cannot be accessed.
   * 
   * If this method returns false, the application needs to exit.
   * 
   * @return true if the application directory is accessible, false otherwise.
   */
  private static boolean checkUserHomeAccess() {
    // A null app directory means settings cannot be stored. The message names the .3T folder under
    // user.home when that property is set, and says the home directory is unknown when it is not.
    Path dir = AppDirectories.getAppDirectory();
    if (null == dir) {
      String title = AppInfo.getName() + " - Failure";
      String head;

      if (System.getProperty("user.home") == null) {
        head = AppInfo.getName() + " cannot determine the user's home directory.\n\n";
      } else {
        Path settingsDir = Paths.get(System.getProperty("user.home"), ".3T");
        if (settingsDir != null) {
          head = AppInfo.getName() + " cannot access directory '" + settingsDir.toAbsolutePath() + "'\n\n";
        } else {
          head = AppInfo.getName() + " cannot access your home directory.\n\n";
        }
      }

      String message = head + AppInfo.getName() + " needs read/write access to this directory to store its user settings.";

      Display display = new Display();
      try {
        MessageDialog.openError(null, title, message);
      } finally {
        display.dispose();
      }
      return false;
    }

    return true;
  }
}
