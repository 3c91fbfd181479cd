package t3.eldanex.gui.aggregation;

/**
 * What an output table shows: nothing run yet, a run in progress, documents, or the note that the
 * pipeline wrote its output to a collection.
 */
public enum OutputState {
	ExecutionPlaceholder, Running, Results, Written
}
