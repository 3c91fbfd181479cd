/*
 * Runs collection restores through one CollectionRestorer, mapping the UI's apply and insertion
 * modes onto the three IdSelection slots of its restore call. A RestoreRequest held in an atomic
 * reference supplies the timestamp for restoreWithMode, so setContext must come first. This class
 * only stores and reads the running flag; cancel, isFinished and hasFailed forward to the
 * restorer.
 */
package t3.eldanex.gui.history;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import t3.restore.engine.CollectionRestorer;
import t3.restore.ids.IdSelection;
import app.utils.connman.Connection3;

class RestoreRunner {

	private final AtomicReference<RestoreRequest> context;
	private final CollectionRestorer restorer;
	private final AtomicBoolean running;
	final CollectionHistoryTab controller;

	public RestoreRunner(
			CollectionHistoryTab controller,
			Object sourceRestorer,
			Connection3 targetConnection,
			String dstDbName
	) {
		this.controller = controller;
		context = new AtomicReference<>();
		running = new AtomicBoolean(false);
		restorer = new CollectionRestorer(sourceRestorer, targetConnection, dstDbName, targetConnection);
	}

	public boolean isRunning() {
		return running.get();
	}

	public void setRunning(boolean shouldBeRunning) {
		running.set(shouldBeRunning);
	}

	public CompletableFuture<?> restore(
			long timestamp,
			ApplyMode applyModeFilter,
			IdInsertionMode idInsertionMode,
			IdSelection exceptIds,
			IdSelection missingIds,
			IdSelection onlyIds
	) {
		// With APPLY_TO_ALL only exceptIds is used, and missingIds and onlyIds are ignored; for
		// example, OVERWRITE_EXISTING_DOCUMENTS puts exceptIds in the first slot and
		// IdSelection.none() in the other two.
		if (applyModeFilter == ApplyMode.APPLY_TO_ALL) {
			// the id set goes into the slot that matches the chosen insertion mode
			if (idInsertionMode == IdInsertionMode.SKIP_CONFLICTED_DOCUMENTS) {
				return restorer.restore(controller.collectionName, IdSelection.none(), exceptIds, IdSelection.none(), timestamp);
			} else if (idInsertionMode == IdInsertionMode.OVERWRITE_EXISTING_DOCUMENTS) {
				return restorer.restore(controller.collectionName, exceptIds, IdSelection.none(), IdSelection.none(), timestamp);
			} else if (idInsertionMode == IdInsertionMode.ALWAYS_INSERT_AS_NEW_DOCUMENTS) {
				return restorer.restore(controller.collectionName, IdSelection.none(), IdSelection.none(), exceptIds, timestamp);
			} else {
				// Unknown modes return an already-failed future instead of throwing, so callers
				// see the error through the same future path.
				return CompletableFuture.failedFuture(
						new RuntimeException("Not supported insertionModeForId : " + idInsertionMode)
				);
			}
		} else if (applyModeFilter == ApplyMode.ONE_BY_ONE) {
			// ONE_BY_ONE fills the slots in the order onlyIds, exceptIds, missingIds, matching the
			// overwrite, skip and insert-as-new slots used by the APPLY_TO_ALL branches.
			return restorer.restore(
					controller.collectionName,
					onlyIds,
					exceptIds,
					missingIds,
					timestamp
			);
		} else {
			return CompletableFuture.failedFuture(
					new RuntimeException("Not supported DocumentsInsertionMode : " + applyModeFilter)
			);
		}
	}

	/**
	 * Restores the collection at the given time with all three id slots empty.
	 */
	public CompletableFuture<?> restoreAll(long timestamp) {
		return restorer.restore(controller.collectionName, IdSelection.none(), IdSelection.none(), IdSelection.none(), timestamp);
	}

	public CompletableFuture<?> restoreWithMode(
			ApplyMode applyModeFilter,
			IdInsertionMode idInsertionMode,
			IdSelection exceptIds,
			IdSelection missingIds,
			IdSelection onlyIds
	) {
		// Before any setContext the reference holds null, and reading its timestamp throws a
		// NullPointerException.
		RestoreRequest request = context.get();
		return restore(
				request.timestamp,
				applyModeFilter,
				idInsertionMode,
				exceptIds,
				missingIds,
				onlyIds
		);
	}

	public void cancel() {
		restorer.cancel();
	}

	public void setContext(RestoreRequest request) {
		context.set(request);
	}

	public boolean isFinished() {
		return restorer.isFinished();
	}

	public RestoreRequest getContext() {
		return context.get();
	}

	public boolean hasFailed() {
		return restorer.hasFailed();
	}
}
