package app.utils.connman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.bson.Document;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.Test;

import app.eldanex.gui.AppWindow;
import standin.SshServerStandIn;
import t3.AppHarness;
import t3.eldanex.gui.editor.QueryBuilderPanel;
import t3.eldanex.mongodb.app.AppController;
import t3.utils.editor.HighlightableEditor;
import t3.utils.security.credentials.EncryptedCredentials;
import t3.utils.settings.AppSettings;
import t3.utils.opentree.ConnectionNode;

/**
 * J7: a saved connection opened through the connection manager's connect, with the main window's
 * trees listening to the saved connections, is stamped as used and shows in the connection tree.
 */
class ConnectTest {

    @Test
    void connectShowsTheConnectionInTheTree() throws Exception {
        AppWindow window = AppHarness.window();
        AtomicReference<String> refused = new AtomicReference<>();
        AppHarness.answer(shell -> shell.getText().equals("Connect"), shell -> {
            refused.set("the connect failed");
            shell.close();
        });
        ConnectionConfig config = AppHarness.save("Tree");

        window.getController().connect(config, false, ConnectionSource.CONNECT);

        assertTrue(AppHarness.pump(() -> window.getController().isConnectionOpen(config.getId()) || refused.get() != null, 20000));
        assertNull(refused.get());
        ConnectionConfig stored = ConnectionManager.getInstance().getConnectionStore().loadConnections().stream()
                .filter(c -> c.getId().equals(config.getId())).findFirst().get();
        assertNotNull(stored.getLastUsed(), "the connect is recorded in the saved connections");
        assertTrue(AppHarness.pump(() -> Arrays.stream(window.getConnectionTree().getTree().getItems())
                .anyMatch(i -> i.getData() instanceof ConnectionNode n && n.getConnection().getId().equals(config.getId())), 5000));
        // Preferences OK stores the date display as it was: the session stays open.
        AppSettings.getInstance().setTimeZone(AppSettings.getInstance().getTimeZone());
        AppSettings.getInstance().setDateFormat(AppSettings.getInstance().getDateFormat());
        assertTrue(window.getController().isConnectionOpen(config.getId()));
        AppHarness.clearAnswers();
    }

    @Test
    void certificatePasswordIsAskedForBehindAnSshTunnel() throws Exception {
        AppWindow window = AppHarness.window();
        ConnectionConfig config = new ConnectionConfig();
        config.setServer("127.0.0.1", AppHarness.mongo().getPort());
        config.useSsl = true;
        config.clientCertPath = Files.createTempFile("client", ".p12").toString();
        config.sshSettings.enabled = true;
        AppHarness.answer("SSL - Client-side Certificate", shell -> {
            AppHarness.first(shell, Text.class).setText("cert-pass");
            AppHarness.click(shell, "OK");
        });
        try {
            ConnectionConfig prepared = ConnectionManager.getInstance().prepareConnection(config, window.getShell());
            assertEquals("cert-pass", prepared.clientCertPassword.getPlainText());
        } finally {
            AppHarness.clearAnswers();
        }
    }

    @Test
    void intelliShellRunsThroughTheSshTunnelOfAReconnect() throws Exception {
        AppController controller = AppHarness.controller();
        SshServerStandIn ssh = new SshServerStandIn(0, "tester", "secret");
        ConnectionConfig config = AppHarness.save("Tunnel");
        config.sshSettings.enabled = true;
        config.sshSettings.host = "127.0.0.1";
        config.sshSettings.port = ssh.getPort();
        config.sshSettings.user = "tester";
        config.sshSettings.password = new EncryptedCredentials("secret".toCharArray());
        Shell shell = new Shell();
        try {
            Connection3 first = AppHarness.connect(config);
            first.getDatabase("shop").getCollection("tunnelled").insertOne(new Document("n", 1));
            QueryBuilderPanel tab = QueryBuilderPanel.create(shell, null, first, "shop", null, null, null, null, false);
            tab.getShellSession().connect(first, "shop", null);
            controller.disconnect(first);
            AppHarness.connect(config); // a new tunnel, a new local port
            runAndFindOne(tab, "tunnelled");
        } finally {
            shell.dispose();
            controller.closeConnection(config.getId());
            ssh.stop();
        }
    }

    @Test
    void intelliShellCompletesThroughTheConnectionOfAReconnect() throws Exception {
        AppController controller = AppHarness.controller();
        ConnectionConfig config = AppHarness.save("Completion");
        Shell shell = new Shell();
        try {
            Connection3 first = AppHarness.connect(config);
            first.getDatabase("shop").getCollection("people").insertOne(new Document("name", "Ann").append("age", 31));
            QueryBuilderPanel tab = QueryBuilderPanel.create(shell, null, first, "shop", null, null, null, null, false);
            tab.getShellSession().connect(first, "shop", null);
            controller.disconnect(first);
            AppHarness.connect(config);
            runAndFindOne(tab, "people");
            HighlightableEditor editor = AppHarness.first(tab, HighlightableEditor.class);
            assertEquals(List.of("people"), proposals(editor, "db.peo"));
            assertEquals(List.of("name"), proposals(editor, "db.people.find({age: 31, \"na"));
            assertFalse(proposals(editor, "db.people.find({name: n").contains("name"), "a value is no key");
        } finally {
            shell.dispose();
            controller.closeConnection(config.getId());
        }
    }

    private static void runAndFindOne(QueryBuilderPanel tab, String collection) {
        tab.getEditor().loadScript("print(\"found\", db." + collection + ".countDocuments())", true);
        ToolItem run = AppHarness.all(tab, ToolBar.class).stream().flatMap(b -> Arrays.stream(b.getItems()))
                .filter(i -> String.valueOf(i.getToolTipText()).startsWith("Run entire script")).findFirst().get();
        run.notifyListeners(SWT.Selection, null);
        assertTrue(AppHarness.pump(() -> AppHarness.styledTexts(tab).matches("(?s).*(found 1|ECONNREFUSED).*"), 30000));
        assertTrue(AppHarness.styledTexts(tab).contains("found 1"), AppHarness.styledTexts(tab));
    }

    private static List<String> proposals(HighlightableEditor editor, String text) {
        editor.setText(text);
        return Arrays.stream(editor.getContentAssistProcessor().computeCompletionProposals(editor.getSourceViewer(), text.length()))
                .map(ICompletionProposal::getDisplayString).toList();
    }
}
