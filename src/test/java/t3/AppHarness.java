package t3;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection3;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionRegistry;
import app.utils.connman.ConnectionSource;
import standin.MongoStandIn;
import t3.common.license.License;
import t3.common.license.standalone.StandaloneLicense;
import t3.common.license.store.LicenseStore;
import t3.eldanex.mongodb.app.AppController;
import t3.eldanex.mongodb.app.AppStartup;
import t3.eldanex.mongodb.app.Studio3TApp;
import t3.utils.AppDirectories;
import t3.utils.AppInfo;
import t3.utils.Edition;
import t3.utils.crypto.KeyStoreType;
import t3.utils.gui.FontUtils;
import t3.utils.gui.theming.Theme2;
import t3.utils.settings.AppSettings;
import t3.utils.state.JsonReader;

/**
 * Shared start for GUI tests: one temp home and one MongoDB stand-in per test JVM, the main window
 * built as AppStartup.run builds it (on the calling thread, without its event loop or licence
 * window), and answers for shells that open on their own: an answer runs on the UI thread for the
 * topmost visible shell it matches.
 */
public final class AppHarness {

    private static final Runnable WAKE = () -> { };
    private static final Map<Predicate<Shell>, Consumer<Shell>> answers = new ConcurrentHashMap<>();
    private static String home;
    private static Thread uiThread;
    private static MongoStandIn mongo;

    /** Points user.home at the harness home and loads the settings as main does, with setup recorded. */
    public static synchronized void init() throws Exception {
        if (home == null) {
            home = Files.createTempDirectory("home").toString();
            System.setProperty("user.home", home);
            Studio3TApp.configureLogging();
            AppInfo.init();
            AppSettings.load();
            AppSettings settings = AppSettings.getInstance();
            settings.initialize();
            LicenseStore.load();
            settings.setLicenseKey(AppInfo.getBuild().getId()); // what the setup wizard records
            settings.setKeyStoreType(KeyStoreType.DefaultKeyStore);
            settings.setSetupComplete(true);
            settings.setSplashShownTime(AppInfo.currentTimestamp()); // no dialogs queued at start
            settings.setShowConnectionManager(false);
            settings.setShowStartupDialog(false);
            settings.save();
            uiThread = Thread.currentThread();
            Thread driver = new Thread(AppHarness::drive, "harness answers");
            driver.setDaemon(true);
            driver.start();
        } else if (!home.equals(System.getProperty("user.home"))) {
            System.setProperty("user.home", home); // another test class pointed it elsewhere
            AppSettings.load();
        }
    }

    public static synchronized MongoStandIn mongo() {
        return mongo != null ? mongo : (mongo = new MongoStandIn(0));
    }

    /** The main window (built once per Display, as AppStartup.run builds it). */
    public static synchronized AppWindow window() throws Exception {
        init();
        if (AppWindow.getInstance() != null && !AppWindow.getInstance().getShell().isDisposed()) {
            return AppWindow.getInstance();
        }
        Display display = Display.getDefault();
        Theme2.INSTANCE.install(display);
        FontUtils.initialize();
        if (JsonReader.getInstance() == null) {
            JsonReader.init(AppDirectories.resolveDirectory("state"));
            JsonReader.getInstance().load();
        }
        Shell shell = new Shell(display, SWT.SHELL_TRIM);
        setStartupFields("display", display, "uiThread", Thread.currentThread(), "mainShell", shell);
        AppWindow window = AppWindow.getOrCreate(shell);
        setStartupFields("appWindow", window);
        AppController controller = new AppController(window);
        controller.initialize();
        controller.start();
        ConnectionRegistry.register(controller.getConnectionManager());
        window.showWindow();
        pump(() -> false, 300);
        return window;
    }

    public static AppController controller() throws Exception {
        return window().getController();
    }

    /** The main window with an Enterprise licence in force, as a licensed user has it; tests put NoLicense back after. */
    public static AppWindow licensedWindow() throws Exception {
        AppWindow window = window();
        setLicense(new StandaloneLicense(Edition.ENTERPRISE, LocalDate.now().plusDays(30), false));
        return window;
    }

    /** Puts a licence in force through AppInfo's test-only setter. */
    public static void setLicense(License license) throws Exception {
        var setter = AppInfo.class.getDeclaredMethod("setLicenseForTest", License.class);
        setter.setAccessible(true);
        setter.invoke(null, license);
    }

    /** A connection to the stand-in, saved as the connection manager saves it. */
    public static ConnectionConfig save(String name) throws Exception {
        ConnectionConfig config = new ConnectionConfig();
        config.setName(name);
        config.setServer("127.0.0.1", mongo().getPort());
        controller().getConnectionManager().getConnectionStore().updateConnections(saved -> saved.put(config.getId(), config));
        return config;
    }

    /** Saves a connection to the stand-in and opens it through the controller, as the connection manager does. */
    public static Connection3 connect(String name) throws Exception {
        return connect(save(name));
    }

    /** Opens the saved connection through the controller, as the connection manager does. */
    public static Connection3 connect(ConnectionConfig config) throws Exception {
        AppController controller = controller();
        controller.connect(config, false, ConnectionSource.CONNECT);
        if (!pump(() -> controller.isConnectionOpen(config.getId()), 20000)) {
            throw new IllegalStateException("No connection to the stand-in");
        }
        return controller.getConnection(config.getId(), false);
    }

    /** Answers shells whose title starts with the text; once per shell, until clearAnswers. */
    public static void answer(String title, Consumer<Shell> action) {
        answer(shell -> shell.getText().startsWith(title), action);
    }

    public static void answer(Predicate<Shell> which, Consumer<Shell> action) {
        answers.put(which, action);
    }

    /** A test class that registers answers calls this when it ends. */
    public static void clearAnswers() {
        answers.clear();
    }

    /** Runs the current Display's event loop until the condition holds or the time is up. */
    public static boolean pump(BooleanSupplier until, long millis) {
        Display display = Display.getCurrent();
        for (long end = System.currentTimeMillis() + millis; !until.getAsBoolean() && System.currentTimeMillis() < end;) {
            if (!display.readAndDispatch()) {
                display.timerExec(20, WAKE);
                display.sleep();
            }
        }
        return until.getAsBoolean();
    }

    /** Presses the enabled button with the label (mnemonics ignored) inside the composite; a radio gets selected, a check toggles. */
    public static boolean click(Composite parent, String label) {
        for (Control c : parent.getChildren()) {
            if (c instanceof Button b && b.getText().replace("&", "").equals(label) && b.isEnabled()) {
                if ((b.getStyle() & (SWT.RADIO | SWT.CHECK)) != 0) {
                    b.setSelection((b.getStyle() & SWT.RADIO) != 0 || !b.getSelection());
                }
                b.notifyListeners(SWT.Selection, null);
                return true;
            }
            if (c instanceof Composite child && click(child, label)) {
                return true;
            }
        }
        return false;
    }

    /** The controls of the type in the control and below it, in the order they stand. */
    public static <T> List<T> all(Control control, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(control)) {
            found.add(type.cast(control));
        }
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                found.addAll(all(child, type));
            }
        }
        return found;
    }

    /** The first control of the type in the control and below it, or null. */
    public static <T> T first(Control control, Class<T> type) {
        List<T> found = all(control, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The tool item with the text in the tool bars of the control, or null. */
    public static ToolItem tool(Control control, String text) {
        return all(control, ToolBar.class).stream().flatMap(b -> Arrays.stream(b.getItems())).filter(i -> text.equals(i.getText()))
                .findFirst().orElse(null);
    }

    /** The text of every StyledText in the control and below it, each followed by a line break. */
    public static String styledTexts(Control control) {
        StringBuilder texts = new StringBuilder();
        all(control, StyledText.class).forEach(t -> texts.append(t.getText()).append('\n'));
        return texts.toString();
    }

    /** The tree item with the text among the items and below them, or null. */
    public static TreeItem item(TreeItem[] items, String text) {
        for (TreeItem i : items) {
            TreeItem found = text.equals(i.getText()) ? i : item(i.getItems(), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Opens the menu bar menu with the label as the user does, and gives it. */
    public static Menu openMenu(Shell shell, String label) {
        MenuItem item = Arrays.stream(shell.getMenuBar().getItems()).filter(m -> m.getText().replace("&", "").equals(label))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("No menu " + label));
        item.getMenu().notifyListeners(SWT.Show, null);
        return item.getMenu();
    }

    /** Runs the menu bar item at the path of labels, e.g. "Help", "About...". */
    public static void menu(Shell shell, String... path) {
        Menu menu = openMenu(shell, path[0]);
        for (int i = 1; i < path.length; i++) {
            String label = path[i];
            MenuItem item = Arrays.stream(menu.getItems()).filter(m -> m.getText().replace("&", "").split("\t")[0].equals(label))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("No menu item " + label));
            if (i < path.length - 1) {
                menu = item.getMenu();
                menu.notifyListeners(SWT.Show, null);
            } else {
                item.notifyListeners(SWT.Selection, null);
            }
        }
    }

    private static void drive() {
        while (true) {
            try {
                Thread.sleep(100);
                Display display = Display.findDisplay(uiThread);
                display.asyncExec(() -> Arrays.stream(display.getShells()).forEach(AppHarness::answer));
            } catch (Exception e) {
                // no Display on the UI thread now
            }
        }
    }

    private static void answer(Shell shell) {
        if (shell.isVisible() && Arrays.stream(shell.getShells()).noneMatch(Shell::isVisible)) {
            answers.forEach((which, action) -> {
                if (!shell.isDisposed() && shell.getData("harness.answered") == null && which.test(shell)) {
                    shell.setData("harness.answered", true);
                    action.accept(shell);
                }
            });
        }
    }

    private static void setStartupFields(Object... namesAndValues) throws Exception {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            Field field = AppStartup.class.getDeclaredField((String) namesAndValues[i]);
            field.setAccessible(true);
            field.set(null, namesAndValues[i + 1]);
        }
    }
}
