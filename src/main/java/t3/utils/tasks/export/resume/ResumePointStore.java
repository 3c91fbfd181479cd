/*
 * Keeps, per export unit id, a newest-first deque of at most ten resume points plus a set of units
 * marked cleared. Both are written to one JSON file in the settings folder after every change. The
 * single instance loads that file when the class is first used. Map reads and writes happen under
 * the instance lock, and per-unit listeners are called after that lock is released. A cleared unit
 * reports no current point but keeps its history until a new point is set.
 */
package t3.utils.tasks.export.resume;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.pmw.tinylog.Logger;

import t3.utils.AppDirectories;
import t3.utils.JsonUtils;

/**
 * Resume points of incremental export units, newest first, kept in the settings folder. Each unit
 * keeps a short history so the user can go back to an earlier point.
 */
public final class ResumePointStore {

    /**
     * Per-unit cap: setting an eleventh point drops the oldest.
     */
    private static final int HISTORY = 10;
    private static final ResumePointStore INSTANCE = new ResumePointStore();

    private final Path file = AppDirectories.getSettingsPath("resume-points.json");
    private final Map<UUID, Deque<ResumePoint>> points = new HashMap<>();
    /**
     * Checked on top of points, so clearing a unit never deletes its history.
     */
    private final Set<UUID> cleared = new HashSet<>();
    /**
     * One listener per unit. It is a concurrent map because listeners are added, removed and
     * looked up without the instance lock.
     */
    private final Map<UUID, Runnable> listeners = new ConcurrentHashMap<>();

    private ResumePointStore() {
        load();
    }

    public static ResumePointStore getInstance() {
        return INSTANCE;
    }

    public synchronized Deque getResumePointHistory(UUID unitId) {
        // Returns a copy, so callers can walk it while other threads set points. An unknown unit
        // gives an empty deque.
        return new ArrayDeque<>(points.getOrDefault(unitId, new ArrayDeque<>()));
    }

    /** The current point, or null when the unit starts from the beginning. */
    public synchronized ResumePoint getResumePoint(UUID unitId) {
        Deque<ResumePoint> history = points.get(unitId);
        return history == null || cleared.contains(unitId) ? null : history.peekFirst();
    }

    public void setResumePoint(UUID unitId, ResumePoint point) {
        synchronized (this) {
            Deque<ResumePoint> history = points.computeIfAbsent(unitId, id -> new ArrayDeque<>());
            // ResumePoint does not override equals, so this only drops the same object. Setting
            // that object again moves it to the front instead of listing it twice.
            history.remove(point);
            history.addFirst(point);
            // A new point ends the cleared state.
            cleared.remove(unitId);
            while (history.size() > HISTORY) {
                history.removeLast();
            }
            save();
        }
        // Runs after the lock is released, so the listener does not hold the store's lock.
        notify(unitId);
    }

    /** Keeps the history but makes the next run start from the beginning. */
    public void clearResumePoint(UUID unitId) {
        synchronized (this) {
            cleared.add(unitId);
            save();
        }
        notify(unitId);
    }

    public void addListener(UUID unitId, Runnable listener) {
        // Replaces any listener already set for that unit.
        listeners.put(unitId, listener);
    }

    public void removeListener(UUID unitId) {
        listeners.remove(unitId);
    }

    private void notify(UUID unitId) {
        Runnable listener = listeners.get(unitId);
        if (listener != null) {
            listener.run();
        }
    }

    private void load() {
        try {
            if (Files.exists(file)) {
                // Expects the shape that save writes: a unit id string mapped to a cleared flag
                // and a points list of field, value and time strings.
                Map<String, Map> stored = (Map) JsonUtils.fromJson(Files.readString(file));
                stored.forEach((id, unit) -> {
                    Deque<ResumePoint> history = new ArrayDeque<>();
                    if (Boolean.TRUE.equals(unit.get("cleared"))) {
                        cleared.add(UUID.fromString(id));
                    }
                    for (Map p : (List<Map>) unit.get("points")) {
                        // The points were saved newest first, so appending them keeps that order.
                        history.addLast(new ResumePoint((String) p.get("field"), (String) p.get("value"),
                                Instant.parse((String) p.get("time"))));
                    }
                    points.put(UUID.fromString(id), history);
                });
            }
        } catch (IOException | RuntimeException e) {
            // A missing file leaves the store empty. A malformed file is logged, and any units
            // read before the failure stay loaded.
            Logger.warn(e, "Cannot read the resume points");
        }
    }

    private void save() {
        Map<String, Map> stored = new HashMap<>();
        points.forEach((id, history) -> {
            List<Map> list = new ArrayList<>();
            for (ResumePoint p : history) {
                Map entry = new HashMap();
                entry.put("field", p.getFieldName());
                entry.put("value", p.getValueJson());
                entry.put("time", p.getTime().toString());
                list.add(entry);
            }
            stored.put(id.toString(), Map.of("cleared", cleared.contains(id), "points", list));
        });
        try {
            // The whole file is rewritten on every change.
            Files.writeString(file, JsonUtils.toJson(stored));
        } catch (IOException e) {
            Logger.warn(e, "Cannot save the resume points");
        }
    }
}
