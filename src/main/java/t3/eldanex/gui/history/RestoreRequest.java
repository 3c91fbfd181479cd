/*
 * Holds everything one restore needs in final fields set once by the constructor: the source and
 * target analysis services, the comparison (named restoreSession), the conflicts result, the
 * completion and failure callbacks, the history timestamp and the owning tab. RestoreRunner keeps
 * one as its context and reads its timestamp.
 */
package t3.eldanex.gui.history;

import java.util.function.Consumer;

import t3.compare.model.AnalysisService;
import t3.compare.model.ComparisonItem;
import t3.compare.model.ComparisonResult;

class RestoreRequest {
	final AnalysisService sourceRepository;
	final AnalysisService targetRepository;
	final ComparisonItem restoreSession;
	final ComparisonResult conflictResult;
	final Runnable onComplete;
	final Consumer onFailure;
	final long timestamp;
	final CollectionHistoryTab controller;

	public RestoreRequest(
			CollectionHistoryTab controller,
			AnalysisService sourceRepository,
			AnalysisService targetRepository,
			ComparisonItem comparison,
			ComparisonResult latestSnapshot,
			Runnable onComplete,
			Consumer onFailure,
			long timestamp
	) {
		this.controller = controller;
		this.sourceRepository = sourceRepository;
		this.targetRepository = targetRepository;
		this.restoreSession = comparison;
		this.conflictResult = latestSnapshot;
		this.onComplete = onComplete;
		this.onFailure = onFailure;
		this.timestamp = timestamp;
	}
}
