package app.schedule;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import t3.schedule.BsonArchiveImportTask;
import t3.schedule.BsonFolderImportTask;
import t3.schedule.CollectionImportTask;
import t3.schedule.CsvImportTask;
import t3.schedule.DataMaskingTask;
import t3.schedule.ExportTask;
import t3.schedule.IntelliShellScriptTask;
import t3.schedule.JsonImportTask;
import t3.schedule.MigrationFromSqlTask;
import t3.schedule.MigrationToSqlTask;
import t3.schedule.ReschemaTask;
import t3.schedule.SqlImportTask;
import t3.schedule.TaskRunHistory;
import t3.schedule.model.ItemType;
import t3.utils.AppDirectories;
import t3.utils.JsonUtils;
import t3.utils.crypto.EncryptionKey;
import t3.utils.docking.WidgetUtils;
import t3.utils.tasks.ProgressTask;

/**
 * The saved tasks and folders, kept in tasks.xml of the data folder, and the scheduler that runs
 * the tasks with a recurring schedule.
 */
public final class TaskRepository {
	private static final TaskRepository INSTANCE = new TaskRepository();

	private final List<SavedItem> items = new CopyOnWriteArrayList<>();
	private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
	private Timer timer;

	private TaskRepository() {
	}

	public static TaskRepository getInstance() {
		return INSTANCE;
	}

	/** Loads the saved items; unreadable entries are skipped. */
	public void init() {
		items.clear();
		Path file = getFile();
		if (file == null || !Files.exists(file)) return;
		try (Reader reader = Files.newBufferedReader(file)) {
			for (Map data : (List<Map>) JsonUtils.createXStream().fromXML(reader)) {
				try {
					items.add(fromMap(data));
				} catch (RuntimeException e) {
					Logger.warn(e, "Skipping unreadable task " + data.get("name"));
				}
			}
		} catch (Exception e) {
			Logger.error(e, "Failed to load the saved tasks");
		}
	}

	/** Starts checking the schedules once a minute. */
	public synchronized void start() {
		if (timer != null) return;
		timer = new Timer("Task scheduler", true);
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				ZonedDateTime now = ZonedDateTime.now().truncatedTo(ChronoUnit.MINUTES);
				getTasks().stream().filter(t -> t.getTrigger() != null && t.getTrigger().matches(now))
						.forEach(t -> WidgetUtils.asyncExec(() -> execute(t, true)));
			}
		}, 60_000 - System.currentTimeMillis() % 60_000, 60_000);
	}

	/** Runs the task and records the run; scheduled runs ask the user nothing. */
	public void execute(SavedItem task, boolean scheduled) {
		try {
			List<ProgressTask> before = AppWindow.getInstance().getTaskManager().getTasks();
			task.executeNow(scheduled);
			Map<String, Object> run = TaskRunHistory.INSTANCE.record(task, scheduled, null);
			// The operations the task started tell when it ended and how.
			AppWindow.getInstance().getTaskManager().getTasks().stream().filter(t -> !before.contains(t))
					.forEach(t -> t.whenEnded(() -> TaskRunHistory.INSTANCE.ended(run, t)));
		} catch (RuntimeException e) {
			Logger.error(e, "Task " + task.getName() + " failed");
			TaskRunHistory.INSTANCE.record(task, scheduled, e.getMessage());
		}
	}

	public List<SavedItem> getItems() {
		return new ArrayList<>(items);
	}

	/** The saved tasks, without folders. */
	public List<SavedItem> getTasks() {
		return items.stream().filter(i -> !i.isFolder()).collect(Collectors.toList());
	}

	/** The items of a folder (null: the top level) in their order. */
	public List<SavedItem> findChildren(UUID parentId) {
		return items.stream().filter(i -> Objects.equals(i.getParentId(), parentId))
				.sorted(Comparator.comparingInt(SavedItem::getPosition)).collect(Collectors.toList());
	}

	/**
	 * The saved item with the id, or null. Tabs pass the name they showed too; ids stay the same
	 * across renames, so only the id is matched.
	 */
	public SavedItem findTask(UUID id, String name) {
		return items.stream().filter(i -> i.getId().equals(id)).findFirst().orElse(null);
	}

	/** Adds the item, or replaces the saved one with its id, keeping that one's place. */
	public void save(SavedItem item) {
		SavedItem stored = fromMap(item.toMap());
		SavedItem old = findTask(item.getId(), null);
		if (old != null) {
			stored.setParentId(old.getParentId());
			stored.setPosition(old.getPosition());
			stored.setTrigger(old.getTrigger());
			items.set(items.indexOf(old), stored);
		} else {
			stored.setPosition(findChildren(item.getParentId()).size());
			items.add(stored);
		}
		changed();
	}

	/** Gives the saved task a recurring schedule, or none with null. */
	public void schedule(SavedItem item, t3.schedule.RemoveShortcutListener trigger) {
		SavedItem stored = findTask(item.getId(), null);
		if (stored == null) throw new IllegalArgumentException("No saved item " + item.getId());
		stored.setTrigger(trigger);
		changed();
	}

	/** Removes the item and, for a folder, everything in it. */
	public void remove(SavedItem item) {
		findChildren(item.getId()).forEach(this::remove);
		items.removeIf(i -> i.getId().equals(item.getId()));
		changed();
	}

	/** Moves the item to the position within its folder. */
	public void moveItem(SavedItem item, int position) {
		moveItemTo(item.getParentId(), item, position);
	}

	public void moveItemTo(UUID parentId, SavedItem item, int position) {
		SavedItem stored = findTask(item.getId(), null);
		if (stored == null) throw new IllegalArgumentException("No saved item " + item.getId());
		List<SavedItem> siblings = findChildren(parentId);
		siblings.remove(stored);
		siblings.add(Math.max(0, Math.min(position, siblings.size())), stored);
		stored.setParentId(parentId);
		for (int i = 0; i < siblings.size(); i++) siblings.get(i).setPosition(i);
		changed();
	}

	/**
	 * Moves the stored tasks to a new encryption key. Tasks refer to connections by id and keep
	 * no secrets of their own, so they are only written again.
	 */
	public void rekey(EncryptionKey oldKey, EncryptionKey newKey) {
		changed();
	}

	/** Told after every change. */
	public void addListener(Runnable listener) {
		listeners.add(listener);
	}

	public void removeListener(Runnable listener) {
		listeners.remove(listener);
	}

	private void changed() {
		Path file = getFile();
		if (file != null) {
			try (Writer writer = Files.newBufferedWriter(file)) {
				JsonUtils.createXStream().toXML(items.stream().map(SavedItem::toMap).collect(Collectors.toList()), writer);
			} catch (Exception e) {
				Logger.error(e, "Failed to save the tasks");
			}
		}
		listeners.forEach(Runnable::run);
	}

	private static Path getFile() {
		Path dir = AppDirectories.getDataDir();
		return dir == null ? null : dir.resolve("tasks.xml");
	}

	/** Builds the item of the stored category. */
	static SavedItem fromMap(Map data) {
		switch (ItemType.valueOf((String) data.get("category"))) {
			case EXPORT: return new ExportTask(data);
			case RESCHEMA: return new ReschemaTask(data);
			case MIGRATION_TO_SQL: return new MigrationToSqlTask(data);
			case MIGRATION_FROM_SQL: return new MigrationFromSqlTask(data);
			case DATA_MASKING: return new DataMaskingTask(data);
			case DCS: return new DataCompareSyncTask(data);
			case JSON_IMPORT: return new JsonImportTask(data);
			case CSV_IMPORT: return new CsvImportTask(data);
			case SQL_IMPORT: return new SqlImportTask(data);
			case COLLECTION_IMPORT: return new CollectionImportTask(data);
			case BSON_FOLDER_IMPORT: return new BsonFolderImportTask(data);
			case BSON_ARCHIVE_IMPORT: return new BsonArchiveImportTask(data);
			case INTELLISHELL_SCRIPT: return new IntelliShellScriptTask(data);
			default: return new TaskFolder(data);
		}
	}
}
