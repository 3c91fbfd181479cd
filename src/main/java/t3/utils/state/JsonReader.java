package t3.utils.state;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.pmw.tinylog.Logger;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * The store of the UI state: the saved state of each registered component by id, read from and
 * written to state.json in the state folder, with a backup of the previous session's file. The
 * state of a registered widget is taken when its shell closes; a widget disposed on its own (a
 * closed tab) is dropped. Only the states of this session's components are written.
 */
public final class JsonReader {

    static final String TYPE_KEY = "@class";
    static final String VALUE_KEY = "@value";
    private static final String CLOSING = "t3.utils.state.closing";
    private static final Gson GSON = new Gson();
    private static JsonReader instance;

    private final Path file;
    private final Path backup;
    private final Map<String, PropertyBag> states = new LinkedHashMap<>();
    private final Map<CopyOperation, String> components = new IdentityHashMap<>();
    private final Set<CopyOperation> parts = Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<CopyOperation> modified = Collections.newSetFromMap(new IdentityHashMap<>());
    private final AtomicInteger restoreWork = new AtomicInteger();

    private JsonReader(Path dir) {
        file = dir.resolve("state.json");
        backup = dir.resolve("state.json.bak");
    }

    public static void init(Path dir) {
        instance = new JsonReader(dir);
    }

    public static JsonReader getInstance() {
        return instance;
    }

    Path getDirectory() {
        return file.getParent();
    }

    public void createBackup() {
        if (Files.exists(file)) {
            StateWriter.copy(file, backup);
        }
    }

    /** Reads the saved states; when state.json can't be read, the backup is read instead. */
    public void load() {
        states.clear();
        JsonObject saved = readFile(file);
        if (saved == null && Files.exists(file)) {
            saved = readFile(backup);
        }
        if (saved != null) {
            saved.entrySet().forEach(e -> {
                try {
                    PropertyBag state = PropertyBag.fromMap((Map<String, ?>) fromTree(e.getValue()));
                    if (state != null) {
                        state.setId(e.getKey());
                        states.put(e.getKey(), state);
                    }
                } catch (RuntimeException ex) {
                    Logger.warn(ex, "Cannot read the saved state {}", e.getKey());
                }
            });
        }
    }

    public PropertyBag load(String id) {
        return states.get(id);
    }

    /** Writes the states of this session's persistent components. */
    public void save() {
        Map<String, Object> out = new LinkedHashMap<>();
        components.forEach((component, id) -> {
            if (states.containsKey(id) && component.isPersistent()) {
                out.put(id, states.get(id).toMap());
            }
        });
        StateWriter.write(file, out);
    }

    void register(CopyOperation component, String id) {
        components.put(component, id != null ? id : component.getStateId());
        if (component instanceof Control) {
            Control control = (Control) component;
            Shell shell = control.getShell();
            if (shell.getData(CLOSING) == null) {
                shell.setData(CLOSING, Boolean.FALSE);
                shell.addDisposeListener(e -> {
                    shell.setData(CLOSING, Boolean.TRUE);
                    new ArrayList<>(components.keySet()).forEach(this::capture);
                });
            }
            control.addDisposeListener(e -> {
                if (!isClosing(control)) {
                    states.remove(components.remove(component));
                }
            });
        }
    }

    void registerPart(CopyOperation part) {
        parts.add(part);
    }

    String idOf(CopyOperation component) {
        return components.get(component);
    }

    void markModified(CopyOperation component) {
        Display display = Display.getCurrent();
        if (display == null) {
            capture(component);
            return;
        }
        if (modified.isEmpty()) {
            display.asyncExec(this::captureModified);
        }
        modified.add(component);
    }

    /** Takes the states of the modified components once no restore work waits, so a restored one is whole. */
    private void captureModified() {
        if (restoreWork.get() > 0) {
            Display.getCurrent().timerExec(50, this::captureModified);
            return;
        }
        List<CopyOperation> changed = new ArrayList<>(modified);
        modified.clear();
        changed.forEach(this::capture);
    }

    /** Runs the action on the UI thread after the work queued so far; see captureModified. */
    void runAfterRestore(Runnable action) {
        restoreWork.incrementAndGet();
        Display.getDefault().asyncExec(() -> {
            try {
                action.run();
            } finally {
                restoreWork.decrementAndGet();
            }
        });
    }

    /** Takes the component's state, with the states of its registered parts, and keeps it. */
    PropertyBag capture(CopyOperation component) {
        // A component closed before its capture ran (a tab closed right after it opened) is not
        // registered again: it keeps what was taken of it.
        if (component instanceof Widget && ((Widget) component).isDisposed()) {
            return states.get(components.get(component));
        }
        if (!components.containsKey(component)) {
            register(component, null);
        }
        String id = components.get(component);
        try {
            PropertyBag state = component.getState();
            if (state == null) {
                return null; // nothing to keep
            }
            for (CopyOperation part : new ArrayList<>(parts)) {
                if (isInside(part, component)) {
                    state.store(part);
                }
            }
            state.setId(id);
            states.put(id, state);
            return state;
        } catch (RuntimeException e) {
            Logger.warn(e, "Cannot take the state of {}", id);
            return states.get(id);
        }
    }

    private static boolean isInside(CopyOperation part, CopyOperation holder) {
        if (!(part instanceof Control) || ((Control) part).isDisposed()) {
            return false;
        }
        for (Control c = ((Control) part).getParent(); c != null; c = c.getParent()) {
            if (c == holder) {
                return true;
            }
        }
        return false;
    }

    private static boolean isClosing(Control control) {
        for (Control c = control; c != null; c = c.getParent()) {
            if (Boolean.TRUE.equals(c.getData(CLOSING))) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject readFile(Path path) {
        if (!Files.exists(path)) {
            return null;
        }
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(path), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            Logger.error(e, "Cannot read the UI state from {}", path);
            return null;
        }
    }

    /** Reads JSON written by StateWriter.toJson back into maps, lists and values of their own class. */
    public static Object parse(String json) {
        return fromTree(JsonParser.parseString(json));
    }

    private static Object fromTree(JsonElement element) {
        if (element.isJsonNull()) {
            return null;
        }
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            element.getAsJsonArray().forEach(e -> list.add(fromTree(e)));
            return list;
        }
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.size() == 2 && object.has(TYPE_KEY) && object.has(VALUE_KEY)) {
                try {
                    return GSON.fromJson(object.get(VALUE_KEY), Class.forName(object.get(TYPE_KEY).getAsString()));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            Map<String, Object> map = new LinkedHashMap<>();
            object.entrySet().forEach(e -> map.put(e.getKey(), fromTree(e.getValue())));
            return map;
        }
        JsonPrimitive value = element.getAsJsonPrimitive();
        return value.isBoolean() ? value.getAsBoolean() : value.isNumber() ? number(value.getAsString()) : value.getAsString();
    }

    /** A whole number as int (long when too big), one written with a point or exponent as double. */
    private static Object number(String text) {
        if (text.matches(".*[.eE].*")) {
            return Double.parseDouble(text);
        }
        long l = Long.parseLong(text);
        return l == (int) l ? (Object) (int) l : (Object) l;
    }
}
