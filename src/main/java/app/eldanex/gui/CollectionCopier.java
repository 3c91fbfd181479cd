/*
 * Turns a selection of source collection nodes and one target collection node into copy tasks on
 * the task queue. buildCopyList asks for options through a CopyOptionsDialog for each source
 * collection until the user picks apply-to-all, and builds one CopySpec per collection.
 * copyCollections then splits the specs with canCopyDirectly and wires each spec to a parent
 * ProgressTask from createCopyJob and a child task from bindJobCallbacks. When the child task
 * succeeds or fails, the parent is completed and the target database is refreshed in the tree.
 */
package app.eldanex.gui;

import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.common.ExceptionGuard;
import t3.eldanex.mongodb.app.AppController;
import t3.utils.ThrowableMessages;
import t3.utils.tasks.ProgressTask;
import t3.utils.tasks.TaskOption;
import t3.utils.tasks.TaskRunner;
import t3.utils.tasks.view.TaskManager;
import app.utils.connman.Connection3;
import app.utils.connman.ConnectionManager;
import t3.utils.docking.WidgetUtils;
import t3.utils.docsview.ConnectListener;
import t3.utils.export.CopyOptionsDialog;
import t3.utils.export.DuplicateMode;
import t3.utils.export.InsertMode;
import t3.utils.export.TargetMode;
import t3.utils.opentree.CollectionNode;
import t3.utils.opentree.DatabaseNode;
import t3.utils.transfer.copy.DocumentCopier;
import t3.utils.transfer.copy.jobs.CopyJob;

public class CollectionCopier
{
	private final TaskRunner jobFactory;
	private final TaskManager jobQueue;
	private final ConnectionTree dataRefresher;
	private final AppController mongoApp;
	private final DocumentCopier docCopier;
	private final Shell shell;
	

	public CollectionCopier(TaskRunner jobFactory, 
						 	ConnectionTree dataRefresher, 
						 	AppController mongoApp, 
						 	Shell shell,
						 	TaskManager jobQueue)
	{
		this.shell = shell;
		this.jobFactory = jobFactory;
		this.jobQueue = jobQueue;
		this.dataRefresher = dataRefresher;
		this.mongoApp = mongoApp;		
		// The copier gets the same task factory plus a supplier that returns this dialog shell.
		this.docCopier = new DocumentCopier(jobFactory, ConnectionManager.getInstance(), () -> this.shell);	
	}
	
	
	/**
	 * Selected source nodes are collections, possibly in several databases. We use 
	 * a copy dialog for each copy operation for each source collection in this method
	 * 
	 * @param sourceNodes
	 * @param selectedTargetNode
	 */
	public boolean copyCollections(List sourceNodes, CollectionNode selectedTargetNode)
	{
		// Nothing is selected or no target is given, so return false before any dialog is shown.
		if (sourceNodes == null || sourceNodes.isEmpty() || selectedTargetNode == null) {
			return false;
		}
		List<CopySpec> copySpecList = buildCopyList(sourceNodes, selectedTargetNode);
		// A null list means the user cancelled one of the dialogs.
		if (copySpecList == null || copySpecList.isEmpty()) {
			return false;
		}
		// groupingBy creates only the keys that have entries, so a missing key is read through
		// getOrDefault with an empty list.
		Map<Boolean, List<CopySpec>> groupedMap = copySpecList.stream()
					.collect(Collectors.groupingBy(spec -> {
						return canCopyDirectly(spec);
					}));
		
		// No spec can be copied directly, so each spec gets its own runner from copyDocuments,
		// under a determinate parent task.
		if (groupedMap.getOrDefault(true, new ArrayList<>()).isEmpty()) {
			for (CopySpec spec : copySpecList) {
				final ProgressTask copyTask = createCopyJob(spec, false);
				final ProgressTask documentCopyTask = bindJobCallbacks(copyTask, spec);
				ConnectListener jobRunner = docCopier.copyDocuments(documentCopyTask, spec);
				
				// The same runner is added to both the child and the parent task.
				documentCopyTask.addOperation(jobRunner);
				copyTask.addOperation(jobRunner);
				jobQueue.addTask(copyTask); 
			}
		} else {
			// producer jobs for the collections that cannot be copied directly
			List<CopyJob> jobList = new ArrayList<>();
			// Producer path: these parents are made indeterminate, since createCopyJob is called
			// with true.
			for (CopySpec spec : groupedMap.getOrDefault(false, new ArrayList<>()) ) {
				final ProgressTask copyTask = createCopyJob(spec, true);
				final ProgressTask documentCopyTask = bindJobCallbacks(copyTask, spec);
				CopyJob producerJob = docCopier.createJob(documentCopyTask, spec);

				documentCopyTask.addOperation(producerJob.getTask());
				copyTask.addOperation(producerJob.getTask());
				jobQueue.addTask(copyTask); 
				// Every producer is collected before the consumer loop runs, so each consumer
				// below receives the full producer list; swapping the two loops would hand
				// consumers an empty list.
				jobList.add(producerJob);
			}
			// now listeners for consumer
			for (CopySpec spec : groupedMap.getOrDefault(true, new ArrayList<>()) ) {
				final ProgressTask copyTask = createCopyJob(spec, false);
				final ProgressTask documentCopyTask = bindJobCallbacks(copyTask, spec);
				// The consumer for a directly copyable spec is built from the producer jobs
				// collected above.
				ConnectListener consumerJob = docCopier.createJob(documentCopyTask, spec, jobList);
				
				documentCopyTask.addOperation(consumerJob);
				copyTask.addOperation(consumerJob);
				jobQueue.addTask(copyTask); 	
			}
		}
		return true;
	}
		
	
	/**
	 * Create a progress task with a title and description for the copy job
	 *  
	 * @param spec
	 * @return
	 */
	private ProgressTask createCopyJob(final CopySpec spec, boolean copyByDownload) 
	{		
		// The title gets progress appended, and the description has two lines naming the source
		// and target database with their connection names.
		final ProgressTask task = jobFactory.newTask()
												.title("Copy Collection - ")		
												.withOptions(
														TaskOption.PROGRESS_IN_TITLE)
												.withDescription(
														new StyledString("Source DB: ").append(spec.getSourceDb().getDisplayName()).append(" @ ")
															.append(spec.getSourceConn().getConnectionName()),
														new StyledString("Target DB: ").append(spec.getTargetDb().getDisplayName()).append(" @ ")
															.append(spec.getTargetConn().getConnectionName())
												).build();
		// Copying by download has no known total, so the bar shows no fixed amount.
		if (copyByDownload) {
			task.setIndeterminate();
		}
		return task;
	}
	
	/**
	 * Bind a callback to execute when the job completes to refresh the database node
	 * 
	 * @param task
	 * @param copySpec
	 * @return
	 */
	private ProgressTask bindJobCallbacks(ProgressTask task, CopySpec copySpec)
	{
		// The array holds a done count and a total so the lambda below can change it. With a total
		// of 1, the first callback raises done to 1, which is at least 1, so the parent completes.
		final int progress[] = new int[2];
		progress[0] = 0;
		progress[1] = 1;
		task.setProgress(progress[0], progress[1]);
		
		Function<String, Void> onDone = m -> {
			// The counter update, task change and tree refresh run through asyncExec, which is the
			// path for UI-thread work.
			WidgetUtils.asyncExec(() -> {
				progress[0]++;
				if (progress[0] >= progress[1]) {
					task.complete();
				} else {
					task.setProgress(progress[0], progress[1]);
				}
				dataRefresher.refreshDatabase(copySpec.getTargetDb()); 
			});
			return null;
		};
		// A failure is formatted into a message and sent through the same onDone path, so the
		// parent still completes and the target is still refreshed.
		Consumer<Throwable> onError = t -> onDone.apply(ThrowableMessages.format("", t));
		
		// Child task under the given parent, titled as source collection, an arrow, then the
		// target name.
		return jobFactory.newTask()
					.parent(task)
					.onSuccess(onDone)
					.onFailure(onError)
					.title(new StyledString(copySpec.getCollection().getDisplayName())
										.append(" " + "\u2192" + " ")
										.append(copySpec.targetName)
										)
					.withOptions(TaskOption.ADD_PROGRESS_AT_END)
					.build();
	}
		
	
	/**
	 * Ask for the copy options and build the copy specs for the source collections;
	 * returns null if the dialog is cancelled
	 * 
	 * @param sourceNodes
	 * @param selectedTargetNode
	 * @return
	 */
	private List buildCopyList(List sourceNodes, CollectionNode selectedTargetNode)
	{
		DatabaseNode targetDbNode = selectedTargetNode.getDatabase();
		Connection3 targetConnection = selectedTargetNode.getConnection();
		// Target collection names are read once, before the loop, and serve every unique-name
		// lookup.
		List collectionNames = targetConnection.getCollectionNames(targetDbNode.getName(), true);
		
		
		// One CopySpec holds the latest dialog answers for the whole loop. The result list gets
		// copySpec.copyOf() entries, and the apply-to-all branch edits a copyOf result, not
		// copySpec itself.
		CopySpec copySpec = new CopySpec(this);
		List result = new ArrayList<>();
		
		for (CollectionNode sourceCollNode : (List<CollectionNode>)sourceNodes) {
			DatabaseNode db = sourceCollNode.getDatabase();
			Connection3 conn = db.getConnection();

			// Once a dialog returns apply-to-all, no further dialogs open, and the remaining
			// collections reuse those settings.
			if (!copySpec.applyToAll) {
				String targetName = selectedTargetNode.getName();
				String uniqueName = uniqueTargetName(collectionNames, sourceCollNode);
				DuplicateMode copyFlavor = chooseCopyMode(sourceNodes, selectedTargetNode, targetConnection, sourceCollNode);
				// If the copy-target check throws, it counts as false; the source collection must
				// also exist for this to be true.
				boolean isCopyTarget = (boolean)ExceptionGuard.getOrDefault(() ->
										ExceptionGuard.isCopyTarget(
												targetConnection,
												targetDbNode.getName(),
												selectedTargetNode.getName()), 
										false) && collectionExists(sourceCollNode);
				// The dialog starts with a free target name and is told whether several
				// collections or just one are selected.
				CopyOptionsDialog dlg = new CopyOptionsDialog(shell, uniqueName, sourceNodes.size() > 1, sourceNodes.size() == 1,
															isCopyTarget, copyFlavor);
				dlg.setApplyToAllLabel("Apply to all remaining collections");
				dlg.setSourceAndTarget(conn, db.getName(), sourceCollNode.getName(),
										targetConnection, targetDbNode.getName(), selectedTargetNode.getName());
				// Any result other than 0 aborts the whole list, dropping specs already built.
				if (dlg.open() != 0) {
					return null;
				}
				copySpec.setConfirmed(dlg.isConfirmed());
				copySpec.setCopyMode(dlg.getCopyMode());
				copySpec.setClashPolicy(dlg.getClashPolicy());
				copySpec.setTargetName(dlg.getTargetName());
				copySpec.setCopyIndexes(dlg.isCopyIndexes());
				copySpec.setApplyToAll(dlg.isApplyToAll());
				copySpec.setCollection(sourceCollNode);
				copySpec.setSourceDb(db);
				copySpec.setSourceConn(conn);
				copySpec.setTargetDb(targetDbNode);
				copySpec.setTargetConn(targetConnection);
				// APPEND writes into the selected target collection. CREATE_NEW_TARGET inserts
				// with a new id on clash. REPLACE_TARGET overwrites into the selected target's
				// name.
				if (copySpec.getCopyMode() == TargetMode.APPEND) {
					copySpec.setTargetName(targetName);
				} else if (copySpec.getCopyMode() == TargetMode.CREATE_NEW_TARGET) {
					copySpec.setClashPolicy(InsertMode.INSERT_WITH_NEW_ID_ON_CLASH);
				} else if (copySpec.getCopyMode() == TargetMode.REPLACE_TARGET) {
					copySpec.setClashPolicy(InsertMode.OVERWRITE_EXISTING);	
					copySpec.setTargetName(selectedTargetNode.getName());
				}
				result.add(copySpec.copyOf());
			} else {
				// The collection, source database and source connection are replaced here. The
				// other settings stay those of the last dialog.
				CopySpec spec = copySpec.copyOf();
				spec.setCollection(sourceCollNode);
				spec.setSourceDb(db);
				spec.setSourceConn(conn);
				// Only CREATE_NEW_TARGET gets a fresh name per collection; other modes keep the
				// last dialog's target name.
				if (copySpec.getCopyMode() == TargetMode.CREATE_NEW_TARGET) {
					spec.setTargetName(uniqueTargetName(collectionNames, sourceCollNode));
				}
				result.add(spec);
			}
		}
		return result;
	}


	/**
	 * How to copy from the source to target
	 * 
	 * @param sourceNodes
	 * @param targetCollNode
	 * @param targetConn
	 * @param sourceCollNode
	 * @return
	 */
	private DuplicateMode chooseCopyMode(List sourceNodes, CollectionNode targetCollNode, Connection3 targetConn,
			CollectionNode sourceCollNode) {
		// A single source starts as DEFAULT and several as COPY_INTO_SELF.
		DuplicateMode copyFlavor = sourceNodes.size() == 1 ? DuplicateMode.DEFAULT : DuplicateMode.COPY_INTO_SELF;
		
		// When the source is the target itself (same connection, database and name), the mode is
		// always COPY_INTO_SELF.
		if (sourceCollNode.getDatabaseName().equals(targetCollNode.getDatabaseName()) && 	
				sourceCollNode.getName().equals(targetCollNode.getName()) &&
				targetConn.isSameConnection(sourceCollNode.getConnection())) {
			copyFlavor = DuplicateMode.COPY_INTO_SELF;
		}
		return copyFlavor;
	}


	/**
	 * Generate a valid name to be used as a target for the copy operation
	 * 
	 * @param collectionNames
	 * @param sourceCollNode
	 * @return
	 */
	private String uniqueTargetName(List collectionNames, CollectionNode sourceCollNode) {
		String targetName = "";
		// If the source name is free in the target database, it is used unchanged.
		if (!collectionNames.contains(sourceCollNode.getName()))
			return sourceCollNode.getName();
		// Example: with orders and Copy_of_orders taken, i=0 gives Copy_of_orders, which is taken,
		// and i=1 gives Copy(1)_of_orders, which is returned.
		for (int i = 0; i < Integer.MAX_VALUE; i++) {
			if (i == 0) {
				targetName = "Copy_of_" + sourceCollNode.getName();
			} else {
				targetName = String.format("Copy(%d)_of_%s", i, sourceCollNode.getName()); 
			}
			if (!collectionNames.contains(targetName)) {
				break;
			}
		}
		return targetName;
	}
	
	
	/**
	 * Can we copy this collection directly ?
	 * 
	 * @param spec
	 * @return
	 */
	private boolean canCopyDirectly(final CopySpec spec) 
	{
		// A spec is direct only when DocumentCopier.canCopy accepts it and the mode is not
		// REPLACE_TARGET. A REPLACE_TARGET spec goes to the producer group.
		if (DocumentCopier.canCopy(
				spec.getSourceConn(), spec.getSourceDb().getName(), spec.getCollection().getName(),
				spec.getTargetConn(), spec.getTargetDb().getName(), spec.getTargetName(), spec.getClashPolicy())) {
			if (spec.getCopyMode() == TargetMode.REPLACE_TARGET) return false;
			return true;
		}
		return false;
	}
	
	
	// Checks whether the collection can be found in its database
	private boolean collectionExists(CollectionNode collectionNode)
	{
		Connection3 conn = collectionNode.getConnection();
		MongoDatabase database = conn.getDatabase(collectionNode.getDatabaseName());
		String collectionName = collectionNode.getName();
		// Any lookup error yields an empty Optional, so the collection counts as missing.
		Optional coll = (Optional)ExceptionGuard.getOrDefault(() -> {
			return ExceptionGuard.findCollection(database, collectionName);
		}, Optional.empty());
		return coll.isPresent();
	}
	
}
