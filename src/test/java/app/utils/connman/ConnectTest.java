package app.utils.connman;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import app.eldanex.gui.AppWindow;
import t3.AppHarness;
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
}
