/*
 * Keeps a log of task runs in memory and writes it to the data folder as XML after every change.
 * record adds a run entry and returns that map. ended later fills in the end time and the outcome,
 * so both calls must receive the same map. All methods are synchronized on the single instance, so
 * records and saves from different threads do not interleave.
 */
package t3.schedule;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.pmw.tinylog.Logger;

import app.schedule.SavedItem;
import t3.utils.AppDirectories;
import t3.utils.JsonUtils;
import t3.utils.tasks.ProgressTask;
import t3.utils.tasks.TaskState;

/**
 * The runs of saved tasks (when, whether scheduled, the error if the start failed), kept in
 * task-history.xml of the data folder; the newest 1000 are kept.
 */
public enum TaskRunHistory {
    /**
     * The one shared history.
     */
    INSTANCE;

    /**
     * Entries are in the order they were recorded, so index 0 is the oldest.
     */
    private final List<Map<String, Object>> runs = new ArrayList<>();

    public synchronized Map<String, Object> record(SavedItem task, boolean scheduled, String error) {
        // The "end" and "outcome" keys stay absent until ended is called.
        Map<String, Object> run = new HashMap<>();
        run.put("taskId", task.getId());
        run.put("taskName", task.getName());
        run.put("time", System.currentTimeMillis());
        run.put("scheduled", scheduled);
        run.put("error", error);
        runs.add(run);
        // The list never holds more than 1000 entries: adding the 1001st drops the oldest at index
        // 0.
        if (runs.size() > 1000) runs.remove(0);
        // Each call rewrites the whole file.
        save();
        return run;
    }

    /** Keeps when and how an operation of the run ended: its last log line, or the error. */
    public synchronized void ended(Map<String, Object> run, ProgressTask operation) {
        List<String> log = operation.getLog();
        run.put("end", System.currentTimeMillis());
        // A failed operation gets a null outcome. Otherwise the outcome is its last log line, or
        // "Finished" when the log is empty.
        run.put("outcome", operation.getState() == TaskState.FAILED ? null : log.isEmpty() ? "Finished" : log.get(log.size() - 1));
        if (operation.getState() == TaskState.FAILED) {
            // A failure replaces any start error with the last log line, or "Failed" when the log
            // is empty.
            run.put("error", log.isEmpty() ? "Failed" : log.get(log.size() - 1));
        }
        save();
    }

    /** The runs of the task, newest first. */
    public synchronized List<Map<String, Object>> getRuns(UUID taskId) {
        // Only entries whose taskId equals the given id are kept. Reversing the list then turns
        // the oldest-first order into newest first.
        List<Map<String, Object>> result = runs.stream().filter(r -> taskId.equals(r.get("taskId"))).collect(Collectors.toList());
        Collections.reverse(result);
        return result;
    }

    public synchronized void load() {
        Path file = getFile();
        // With no data folder or no file yet, the entries already in memory stay as they are.
        if (file == null || !Files.exists(file)) return;
        try (Reader reader = Files.newBufferedReader(file)) {
            // Clearing happens after the file opens, so if parsing fails here the history stays
            // empty and the error is only logged.
            runs.clear();
            runs.addAll((List<Map<String, Object>>) JsonUtils.createXStream().fromXML(reader));
        } catch (Exception e) {
            Logger.error(e, "Failed to load the task history");
        }
    }

    public synchronized void save() {
        Path file = getFile();
        if (file == null) return;
        try (Writer writer = Files.newBufferedWriter(file)) {
            // XStream writes the list as XML, which is the form load reads back.
            JsonUtils.createXStream().toXML(runs, writer);
        } catch (Exception e) {
            Logger.error(e, "Failed to save the task history");
        }
    }

    private static Path getFile() {
        Path dir = AppDirectories.getDataDir();
        // The path is null when the data folder is unknown, and then load and save do nothing.
        return dir == null ? null : dir.resolve("task-history.xml");
    }
}
