package t3.utils.collectionview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Collation;
import com.mongodb.client.model.CollationStrength;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.CollectionTab;
import app.utils.connman.Connection3;
import app.utils.connman.ConnectionConfig;
import t3.AppHarness;
import t3.common.license.NoLicense;
import t3.eldanex.gui.codegen.CodeGenPanel;
import t3.eldanex.mongodb.app.AppController;
import t3.utils.Clipboard;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.ao.tabs.DockTabFolder;
import t3.utils.ao.tabs.TabContent;
import t3.utils.connman.hosts.ReplicaMember;
import t3.utils.opentree.ConnectionNode;
import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;

/**
 * J13: Run sends the filter, projection, sort, skip and limit typed in, with the tab's page size also after a findOne, and
 * Query Code shows that query, its dates and options, as the mongo shell runs it, and the tab's address.
 */
class CollectionQueryTest {

    @AfterEach
    void free() throws Exception {
        AppHarness.setLicense(NoLicense.INSTANCE);
    }

    @Test
    void runSendsTheQueryAndShowsItsCode() throws Exception {
        AppWindow window = AppHarness.licensedWindow();
        Connection3 connection = AppHarness.connect("query");
        MongoCollection<Document> items = connection.getDatabase("shop").getCollection("items");
        for (int i = 0; i < 12; i++) {
            items.insertOne(new Document("_id", i).append("qty", i % 4).append("day", new Date(i * 86400000L)));
        }
        CollectionTab tab = window.openCollectionTab(connection, "shop", "items");
        assertTrue(AppHarness.pump(() -> tab.docsViewer.getDocuments().size() == 12, 10000));
        ((CollectionTabBase) tab).readDocument();
        assertTrue(AppHarness.pump(() -> tab.docsViewer.getDocuments().size() == 1, 10000));

        tab.setQueryText("{qty: {$gte: 2}, day: {$gte: ISODate(\"1970-01-02T00:00:00Z\")}}");
        tab.setProjectionText("{qty: 1}");
        tab.setSortText("{_id: -1}");
        tab.setSkip(1);
        tab.setLimit(3);
        tab.setCollation(Collation.builder().locale("en").collationStrength(CollationStrength.SECONDARY).build());
        tab.setAllowDiskUse(true);
        tab.getRunToolBar().getItem(0).notifyListeners(SWT.Selection, new Event());

        assertTrue(AppHarness.pump(() -> ids(tab).equals(List.of(10, 7, 6)), 10000), () -> ids(tab).toString());
        assertEquals(Set.of("_id", "qty"), tab.docsViewer.getDocuments().get(0).keySet());
        String code = AppHarness.all(AppHarness.first(tab, CodeGenPanel.class), StyledText.class).stream().map(StyledText::getText)
                .collect(Collectors.joining());
        assertTrue(code.contains(".find({\"qty\": {\"$gte\": 2}, \"day\": {\"$gte\": ISODate(\"1970-01-02T00:00:00.000Z\")}}, {\"qty\": 1})"
                + ".sort({\"_id\": -1}).skip(1).limit(3).collation({\"locale\": \"en\", \"strength\": 2}).allowDiskUse()"), code);

        Combo language = AppHarness.first(AppHarness.first(tab, CodeGenPanel.class), Combo.class);
        language.select(language.indexOf("Python"));
        language.notifyListeners(SWT.Selection, new Event());
        String python = AppHarness.styledTexts(AppHarness.first(tab, CodeGenPanel.class));
        assertTrue(python.contains("MongoClient(\"" + connection.getUri() + "\")") && python.contains(":" + AppHarness.mongo().getPort() + "/"), python);

        language.select(language.indexOf("Node.js")); // saved as a file and run with node, it prints what the tab found and ends
        language.notifyListeners(SWT.Selection, new Event());
        Path file = Path.of("target", "query-code.js");
        Files.writeString(file, AppHarness.styledTexts(AppHarness.first(tab, CodeGenPanel.class)));
        Process node = new ProcessBuilder("node", file.toString()).redirectErrorStream(true).start();
        assertTrue(node.waitFor(30, TimeUnit.SECONDS), "node ends");
        String printed = new String(node.getInputStream().readAllBytes());
        assertTrue(node.exitValue() == 0 && printed.contains("{ _id: 10, qty: 2 }\n{ _id: 7, qty: 3 }\n{ _id: 6, qty: 2 }"), printed);
    }

    /** J7/J13: a tab restored while its connection still opens waits, and gets the connection once the tree has it open. */
    @Test
    void aRestoredTabGetsItsConnectionOnceItIsOpen() throws Exception {
        AppWindow window = AppHarness.licensedWindow();
        Connection3 connection = AppHarness.connect("restored");
        connection.getDatabase("shop").getCollection("parts").insertOne(new Document("_id", 1));
        CollectionTab open = window.openCollectionTab(connection, "shop", "parts");
        assertTrue(AppHarness.pump(() -> open.docsViewer.getDocuments().size() == 1, 10000));
        PropertyBag state = open.getState();
        DockTabFolder folder = (DockTabFolder) open.getTabItem().getParent();
        AppController controller = AppHarness.controller();
        controller.closeConnection(connection.getId());
        AppHarness.answer("Cannot open", Shell::close);

        DTabItem item = new DTabItem(folder, folder.getItemCount());
        CollectionTab restored = (CollectionTab) CopyOperation.restore(TabContent.class, state,
                new ParamMap("appWindow", window, "parent", folder, "tabItem", item));
        item.setControl(restored);
        folder.setSelection(item);
        assertTrue(AppHarness.pump(() -> !restored.isEnabled(), 5000), "the tab waits for its connection");

        Connection3 reopened = controller.connect(connection.getConfig(), (ReplicaMember) null); // as the restored tree opens it
        controller.getConnectionNodes().add(ConnectionNode.create(reopened));
        controller.restoreConnection(reopened.getId());
        assertTrue(AppHarness.pump(() -> restored.isEnabled() && restored.docsViewer.getDocuments().size() == 1, 10000));
        AppHarness.clearAnswers();
    }

    /** J13: a pasted find query with a stray ')' after it shows the syntax error once and keeps its filter. */
    @Test
    void pastingAFindWithAStrayParenthesisShowsTheSyntaxError() throws Exception {
        AppWindow window = AppHarness.licensedWindow();
        Connection3 connection = AppHarness.connect("paste");
        connection.getDatabase("shop").getCollection("stock").insertOne(new Document("_id", 1));
        CollectionTab tab = window.openCollectionTab(connection, "shop", "stock");
        assertTrue(AppHarness.pump(() -> tab.docsViewer.getDocuments().size() == 1, 10000));
        AtomicInteger errors = new AtomicInteger();
        AppHarness.answer("Collection View Query Script Error", shell -> {
            errors.incrementAndGet();
            shell.close();
        });
        Clipboard.copyText("db.stock.find({qty: 2}))");
        ((CollectionTabBase) tab).pasteQueryFromClipboard();
        AppHarness.clearAnswers();
        assertEquals(1, errors.get());
        assertEquals("{qty: 2}", ((CollectionTabBase) tab).getQueryText());
    }

    /** J13: after a reconnect that failed, the next refresh connects again and shows the documents. */
    @Test
    void aRefreshAfterAFailedReconnectShowsTheDocuments() throws Exception {
        AppWindow window = AppHarness.licensedWindow();
        ConnectionConfig config = AppHarness.save("reconnect");
        Connection3 connection = AppHarness.connect(config);
        connection.getDatabase("shop").getCollection("bins").insertOne(new Document("_id", 1));
        CollectionTab tab = window.openCollectionTab(connection, "shop", "bins");
        assertTrue(AppHarness.pump(() -> tab.docsViewer.getDocuments().size() == 1, 10000));
        connection.getDatabase("shop").getCollection("bins").insertOne(new Document("_id", 2));
        AppHarness.controller().getConnectionManager().closeConnection(connection);
        int deadPort;
        try (ServerSocket free = new ServerSocket(0)) {
            deadPort = free.getLocalPort();
        }
        config.setServer("127.0.0.1", deadPort);
        config.serverSelectionTimeout = 1000;
        AppHarness.controller().getConnectionManager().getConnectionStore().updateConnections(saved -> saved.put(config.getId(), config));
        AtomicInteger failures = new AtomicInteger();
        AppHarness.answer("Connection failed", shell -> {
            failures.incrementAndGet();
            shell.close();
        });
        tab.loadPage(50, 0, false);
        assertTrue(AppHarness.pump(() -> failures.get() == 1, 20000));
        AppHarness.pump(() -> false, 500);
        AppHarness.clearAnswers();

        config.setServer("127.0.0.1", AppHarness.mongo().getPort());
        AppHarness.controller().getConnectionManager().getConnectionStore().updateConnections(saved -> saved.put(config.getId(), config));
        tab.loadPage(50, 0, false);
        assertTrue(AppHarness.pump(() -> tab.docsViewer.getDocuments().size() == 2, 20000));
    }

    private static List<Object> ids(CollectionTab tab) {
        return tab.docsViewer.getDocuments().stream().map(d -> d.get("_id")).collect(Collectors.toList());
    }
}
