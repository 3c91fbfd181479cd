/*
 * Runs jobs on one background daemon thread. start makes one progress task per unit on the
 * caller's thread, then the executor runs the units in list order. For each target, run streams
 * the source through the unit's pipeline and hands write batches of up to 500 documents, which it
 * inserts or upserts by _id depending on the insertion mode. Because there is a single thread,
 * jobs started one after another run one at a time, in the order they were started.
 */
package t3.eldanex.gui.reschema;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bson.Document;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.InsertManyOptions;
import com.mongodb.client.model.InsertOneModel;
import com.mongodb.client.model.ReplaceOneModel;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.WriteModel;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection3;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.tasks.ProgressTask;
import t3.utils.tasks.TaskOption;
import t3.utils.tasks.TaskRunner;

/**
 * Runs reschema jobs: each unit reads its source through the unit's pipeline (query, which
 * documents, $project) and writes the reshaped documents into each target by its insertion mode.
 */
public class ReschemaManager
{
	/**
	 * Flush size; 1,234 result documents are written as batches of 500, 500 and 234.
	 */
	private static final int BATCH = 500;
	private final TaskRunner taskRunner;
	private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
		var thread = new Thread(r, "Reschema");
		thread.setDaemon(true);
		return thread;
	});

	public ReschemaManager(TaskRunner taskRunner)
	{
		this.taskRunner = taskRunner;
	}

	/** Runs the job's units in order; without background, a failure is also shown in a dialog. */
	public void start(ReschemaJob job, boolean background)
	{
		var group = taskRunner.newTaskGroup().title("Reschema").start();
		var tasks = new ArrayList<ProgressTask>();
		for (var definition : job.getDefinitions())
			tasks.add(taskRunner.newTask().parent(group).withOptions(TaskOption.ADD_PROGRESS_AT_END).title("Reschema " + definition.getSource()).build());
		executor.execute(() -> {
			// Index i pairs each definition with the task made for it, so the job's definition
			// list must keep its order and size until the run ends.
			for (var i = 0; i < tasks.size(); i++)
			{
				try
				{
					run(job.getDefinitions().get(i), tasks.get(i));
				}
				catch (Exception e)
				{
					// A failing unit fails only its own task; the loop goes on to the next unit,
					// and the group is completed either way.
					tasks.get(i).fail("Reschema failed", e);
					if (!background)
						WidgetUtils.asyncExec(() -> MessageDialogs.showError(AppWindow.getInstance().getShell(), "Reschema", e.getMessage(), e));
				}
			}
			group.complete();
		});
	}

	private static Connection3 open(UUID id)
	{
		// A null id and a connection the controller can't return both end the unit with this
		// exception, which start turns into a failed task.
		var connection = id == null ? null : AppWindow.getInstance().getController().getConnection(id, true);
		if (connection == null)
			throw new IllegalStateException("A connection of the reschema unit could not be opened.");
		return connection;
	}

	private void run(RemoveAllListener definition, ProgressTask task)
	{
		var source = definition.getSource();
		var input = open(source.getId()).getDatabase(source.getDatabase()).getCollection(source.getCollection());
		var done = 0L;
		for (var target : definition.getTargets())
		{
			var collection = open(target.getId()).getDatabase(target.databaseFor(source)).getCollection(target.collectionFor(source));
			if (definition.getInsertionMode() == InsertionMode.DROP_AND_INSERT)
				collection.drop();
			var batch = new ArrayList<Document>();
			// The pipeline runs afresh for each target, and allowDiskUse lets stages such as $sort
			// use disk on the server.
			try (var cursor = input.aggregate(definition.getOptions().toPipeline()).allowDiskUse(true).iterator())
			{
				while (cursor.hasNext())
				{
					batch.add(cursor.next());
					// The last document flushes the partial batch, so write never gets an empty
					// list and an empty result writes nothing.
					if (batch.size() == BATCH || !cursor.hasNext())
					{
						write(collection, batch, definition.getInsertionMode());
						done += batch.size();
						batch.clear();
						task.setProgress((int) done, 0);
					}
				}
			}
		}
		task.finish(null, done + " documents written to " + definition.getTargets().size() + " target(s)");
	}

	private static void write(MongoCollection<Document> collection, List<Document> batch, InsertionMode mode)
	{
		// Modes other than UPSERT insert; because the insert is unordered, the server still
		// inserts the rest of a batch when one document fails, for example on a duplicate _id.
		if (mode != InsertionMode.UPSERT)
		{
			collection.insertMany(batch, new InsertManyOptions().ordered(false));
			return;
		}
		List<WriteModel<Document>> writes = new ArrayList<>();
		for (var document : batch)
			writes.add(document.containsKey("_id")
					? new ReplaceOneModel<>(Filters.eq("_id", document.get("_id")), document, new ReplaceOptions().upsert(true))
					: new InsertOneModel<>(document));
		collection.bulkWrite(writes);
	}
}
