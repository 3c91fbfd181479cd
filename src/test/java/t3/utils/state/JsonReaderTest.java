/*
 * Tests the UI-state store that JsonReader keeps in a folder. startSession repeats the startup
 * order of init, optional createBackup and load. A window writes its state as a PropertyBag, save
 * writes the file, and CopyOperation.restore rebuilds a TestWindow from what load returns. The
 * first test checks a full round trip, the .bak copy, and falling back to that copy when
 * state.json is unreadable. The second checks that a state saved in one session is not written
 * again by the next, and that UiState rewrites ui.json from memory.
 */
package t3.utils.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import t3.utils.AppDirectories;

/**
 * The UI state written at exit, backed up and restored at the next start, as AppStartup does it.
 */
class JsonReaderTest {

    @BeforeAll
    static void pointHomeAtTempFolder() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("state-home").toString());
    }

    @Test
    void stateIsWrittenBackedUpAndRestored() throws Exception {
        Path dir = AppDirectories.resolveDirectory("state");
        startSession(dir, false);
        TestWindow window = new TestWindow(800, UUID.randomUUID(), List.of(2, 5));
        window.registerState();
        window.saveState();
        JsonReader.getInstance().save();

        // The second start backs up before loading, so state.json.bak holds the file from the
        // first session.
        startSession(dir, true);
        TestWindow restored = CopyOperation.restore(TestWindow.class, JsonReader.getInstance().load("TestWindow"), new ParamMap());
        assertEquals(800, restored.width);
        assertEquals(window.session, restored.session);
        assertEquals(List.of(2, 5), restored.weights);
        assertTrue(Files.exists(dir.resolve("state.json.bak")));

        // A state file that can't be read is replaced by the previous session's backup.
        Files.write(dir.resolve("state.json"), "{not json".getBytes(StandardCharsets.UTF_8));
        // With state.json broken, a plain start that makes no new backup must still load width
        // 800, which it can only get from state.json.bak.
        startSession(dir, false);
        assertEquals(800, CopyOperation.restore(TestWindow.class, JsonReader.getInstance().load("TestWindow"), new ParamMap()).width);
    }

    @Test
    void onlyTheStatesOfThisSessionAreWritten() throws Exception {
        Path dir = Files.createTempDirectory("state-only");
        startSession(dir, false);
        new TestWindow(640, UUID.randomUUID(), List.of()).saveState();
        JsonReader.getInstance().save();

        startSession(dir, true);
        // This session saves without any window saving state, so the file it writes drops
        // TestWindow and the third start loads null.
        JsonReader.getInstance().save();
        startSession(dir, false);
        assertNull(JsonReader.getInstance().load("TestWindow"));

        // ui.json is loaded, deleted and then saved, so the file read back can only come from
        // UiState's memory.
        Files.write(dir.resolve("ui.json"), "{\"lastTab\":\"Quickstart\"}".getBytes(StandardCharsets.UTF_8));
        UiState.INSTANCE.load();
        Files.delete(dir.resolve("ui.json"));
        UiState.INSTANCE.save();
        assertEquals(Map.of("lastTab", "Quickstart"), JsonReader.parse(Files.readString(dir.resolve("ui.json"))));
    }

    /**
     * The order matters: createBackup copies the previous session's file before load reads it.
     */
    private static void startSession(Path dir, boolean backup) {
        JsonReader.init(dir);
        if (backup) {
            JsonReader.getInstance().createBackup();
        }
        JsonReader.getInstance().load();
    }

    static final class TestWindow implements WindowStateProvider {
        final int width;
        final UUID session;
        final List<Integer> weights;

        TestWindow(int width, UUID session, List<Integer> weights) {
            this.width = width;
            this.session = session;
            this.weights = weights;
        }

        @Override
        public String getWindowId() {
            return "TestWindow";
        }

        @Override
        public boolean isMainWindow() {
            return true;
        }

        @Override
        public PropertyBag getState() {
            TestWindowState state = new TestWindowState();
            state.put("width", width);
            state.put("session", session);
            state.put("weights", weights);
            return state;
        }
    }

    /**
     * Its type and the window id are both TestWindow, the key passed to load. createComponent
     * casts back to the types the window stored (Integer, UUID, List), so restore must keep those
     * types.
     */
    static final class TestWindowState extends PropertyBag {
        TestWindowState() {
        }

        TestWindowState(Map map) {
            super(map);
        }

        @Override
        public int getVersion() {
            return 1;
        }

        @Override
        public String getType() {
            return "TestWindow";
        }

        @Override
        public CopyOperation createComponent(ParamMap params) {
            return new TestWindow((Integer) get("width"), (UUID) get("session"), (List<Integer>) get("weights"));
        }
    }
}
