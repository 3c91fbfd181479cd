package t3.eldanex.gui.aggregation;

import com.mongodb.client.MongoCursor;

import java.time.Duration;

import app.utils.connman.Connection3;
import t3.utils.command.aggregate.AggregateCommand;

/**
 * Shows the outcome of runs of the pipeline: the whole pipeline's output or a stage's input or
 * output. A run begins with beginRun, whose callback cancels it, and ends with showResults or, when
 * cancelled or failed, finishRun.
 */
interface OutputListener {

	void setConnection(Connection3 conn, OutputKind kind);

	void runWith(Connection3 conn, OutputKind kind, Runnable cancel);

	void showResults(Connection3 conn, MongoCursor cursor, Duration execTime, AggregateCommand command, AggregateCommand previous,
			OutputKind kind);

	void setBusy(OutputKind kind, boolean busy);

	/** Tells whether the output of the kind is current: false once the pipeline changed after a run. */
	default void setRunKind(OutputKind kind, boolean current) {
	}

	default void beginRun(Connection3 conn, OutputKind kind, Runnable cancel) {
		setBusy(kind, true);
		runWith(conn, kind, cancel);
	}

	default void finishRun(Connection3 conn, OutputKind kind) {
		setBusy(kind, false);
		setConnection(conn, kind);
	}
}
