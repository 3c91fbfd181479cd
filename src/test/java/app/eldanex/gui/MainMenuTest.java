package app.eldanex.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import app.schedule.TaskRepository;
import t3.AppHarness;
import t3.common.license.NoLicense;
import t3.eldanex.gui.locked.WelcomeTabBase;
import t3.schedule.ExportTask;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.export.ExportJob;
import t3.utils.export.ExportOptions;
import t3.utils.export.options.JsonOptions;
import t3.utils.export.source.InMemorySource;

/** J2: the main window's menus in the Free edition, Help > Quickstart, and Help > Check for Updates against a server that refuses or answers an error page. */
class MainMenuTest {

    @Test
    void everyMenuOpensInTheFreeEdition() throws Exception {
        AppWindow window = AppHarness.window();
        AppHarness.setLicense(NoLicense.INSTANCE);
        window.onLicenseChange();
        for (MenuItem item : window.getShell().getMenuBar().getItems()) {
            Menu menu = AppHarness.openMenu(window.getShell(), item.getText().replace("&", ""));
            menu.notifyListeners(SWT.Hide, null);
        }
    }

    @Test
    void helpQuickstartOpensTheQuickstartAgainFilledAndWithItsTabMenu() throws Exception {
        AppWindow window = AppHarness.licensedWindow();
        AppHarness.connect("Recent one");
        Arrays.stream(window.getTabs().getAllTabs()).filter(t -> t.getText().equals("Quickstart")).forEach(DTabItem::dispose);
        MainMenuBuilder menus = window.getHandler(window.getShell());
        menus.setTabItemsState(false, false); // as the tab shown before left them
        AppHarness.menu(window.getShell(), "Help", "Quickstart");
        assertTrue(window.getTabs().getSelectedContent() instanceof WelcomeTabBase);
        assertTrue(menus.closeTabItem.isEnabled());
        Browser page = AppHarness.first(window.getTabs().getSelectedContent(), Browser.class);
        assertTrue(AppHarness.pump(() -> String.valueOf(page.evaluate("var list = document.getElementById('recent-list'); return list && list.textContent"))
                .contains("Recent one"), 15000)); // the page's sections fill once it has loaded
    }

    @Test
    void theQuickstartFollowsTheSavedTasks() throws Exception {
        AppWindow window = AppHarness.licensedWindow();
        AppHarness.menu(window.getShell(), "Help", "Quickstart");
        Browser page = AppHarness.first(window.getTabs().getSelectedContent(), Browser.class);
        assertTrue(AppHarness.pump(() -> tasksText(page).contains("set"), 15000)); // the page has loaded
        TaskRepository.getInstance().save(new ExportTask("Quickstart export", new ExportJob(new ExportOptions(),
                List.of(new JsonOptions(new InMemorySource("rows", List.of(), null, "shop", "orders"))))));
        window.runPendingTasks(); // what the start has every change of the saved tasks run
        int count = TaskRepository.getInstance().getTasks().size();
        assertTrue(AppHarness.pump(() -> tasksText(page).startsWith(count + " task"), 15000), tasksText(page));
    }

    private static String tasksText(Browser page) {
        return String.valueOf(page.evaluate("var t = document.getElementById('tasks-text'); return t && t.textContent"));
    }

    @Test
    void aRefusedOrUnreadableUpdateCheckIsNoAnswer() throws Exception {
        AtomicInteger status = new AtomicInteger(403);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "<html><body>Forbidden</body></html>".getBytes();
            exchange.sendResponseHeaders(status.get(), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("update.server.url", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            String shown = checkForUpdates();
            assertTrue(shown.contains("could not be reached"), shown);
            status.set(200); // an error page answered as if it were the version
            shown = checkForUpdates();
            assertTrue(shown.contains("could not be read"), shown);
        } finally {
            server.stop(0);
        }
    }

    private static String checkForUpdates() throws Exception {
        AtomicReference<String> shown = new AtomicReference<>();
        AppHarness.answer("Check for Updates", dialog -> {
            shown.set(text(dialog));
            dialog.close();
        });
        try {
            AppWindow window = AppHarness.window();
            Menu help = AppHarness.openMenu(window.getShell(), "Help");
            Arrays.stream(help.getItems()).filter(i -> i.getText().startsWith("Check for Updates")).findFirst().get()
                    .notifyListeners(SWT.Selection, null);
            assertTrue(AppHarness.pump(() -> shown.get() != null, 15000));
            return shown.get();
        } finally {
            AppHarness.clearAnswers();
        }
    }

    private static String text(Shell dialog) {
        StringBuilder all = new StringBuilder();
        collect(dialog, all);
        return all.toString();
    }

    private static void collect(org.eclipse.swt.widgets.Composite parent, StringBuilder all) {
        for (org.eclipse.swt.widgets.Control c : parent.getChildren()) {
            if (c instanceof Label l) {
                all.append(l.getText()).append('\n');
            } else if (c instanceof org.eclipse.swt.widgets.Composite child) {
                collect(child, all);
            }
        }
    }
}
