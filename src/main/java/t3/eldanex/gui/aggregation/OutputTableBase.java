/*
 * Base of the panels that show the output of a pipeline run. The constructor builds a header with
 * the title, an info text and the cancel, run and open buttons. Below it, a body with a
 * StackLayout swaps between a placeholder label and a ResultsView. setBusy(true) saves the current
 * state and shows Running; showResults then reads up to resultsLimit documents, or notes that the
 * output went to a collection. setBusy(false) without results restores the earlier state, and
 * markOutdated flags shown results once the pipeline changes.
 */
package t3.eldanex.gui.aggregation;

import com.mongodb.client.MongoCursor;

import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import app.utils.connman.Connection3;
import t3.utils.NamedThread;
import t3.utils.command.aggregate.AggregateCommand;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.docsview.DocumentsView;
import t3.utils.docsview.DuplicateCollectionListener;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;

/**
 * The documents a run of the pipeline returned, up to a limit, under a header with the title, the
 * count and time, and buttons to cancel a run, run again and open the output.
 */
abstract class OutputTableBase extends Composite {
	protected final AggregationComposite queryTab;
	protected final Stage stage;
	/**
	 * The most documents read from one cursor into the view.
	 */
	private final int resultsLimit;
	private final Runnable refresher;
	private final Runnable opener;
	/** The title label. */
	protected Label control;
	private Label info;
	private ToolItem cancelItem;
	private ToolItem refreshItem;
	private Composite body;
	private final StackLayout stack = new StackLayout();
	private Label placeholder;
	private ResultsView docsView;
	private OutputState state = OutputState.ExecutionPlaceholder;
	/**
	 * The state to go back to when a run ends without results, for example when it is cancelled.
	 */
	private OutputState stateBeforeRun = state;
	/**
	 * Set by runWith and cleared by showResults; the cancel button runs it only when it is set.
	 */
	private Runnable cancel;
	/**
	 * Keeps the out-of-date suffix from being appended twice to the info text.
	 */
	private boolean outdated;

	OutputTableBase(Composite parent, AggregationComposite queryTab, Stage stage, int resultsLimit, Runnable refresher, Runnable opener) {
		super(parent, SWT.NONE);
		this.queryTab = queryTab;
		this.stage = stage;
		this.resultsLimit = resultsLimit;
		this.refresher = refresher;
		this.opener = opener;
		layoutContent();
		initOutput();
		// subclasses may read their own fields for the colour, which are set after this constructor
		getDisplay().asyncExec(() -> {
			// The panel may be disposed before the queued task runs.
			if (!isDisposed()) {
				setBackground(getBackgroundColor());
			}
		});
	}

	protected void layoutContent() {
		setLayout(LayoutBuilder.fillDefaults().build());
	}

	protected void initOutput() {
		Composite header = new Composite(this, SWT.NONE);
		header.setLayout(LayoutBuilder.fillDefaults().columns(3).margins(5, 2).build());
		header.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
		control = new Label(header, SWT.NONE);
		info = new Label(header, SWT.NONE);
		info.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
		ToolBar bar = (ToolBar) WidgetFactory.TOOLBAR.create(header);
		// The button is enabled only while busy, and the null check covers a press after
		// showResults has cleared cancel.
		cancelItem = toolItem(bar, IconName.Cancel, "Cancel the run", () -> {
			if (cancel != null) {
				cancel.run();
			}
		});
		cancelItem.setEnabled(false);
		refreshItem = toolItem(bar, IconName.Run, "Run and show this output", refresher);
		toolItem(bar, IconName.OpenInTab, "Show this output", opener);

		body = new Composite(this, SWT.NONE);
		body.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
		body.setLayout(stack);
		placeholder = new Label(body, SWT.WRAP | SWT.CENTER);
		placeholder.setText(getEmptyMessage());
		docsView = new ResultsView(body);
		// The placeholder is on top until a run produces results.
		stack.topControl = placeholder;
	}

	private static ToolItem toolItem(ToolBar bar, IconName icon, String tip, Runnable action) {
		ToolItem item = new ToolItem(bar, SWT.PUSH);
		item.setImage(IconLoader.load(icon));
		item.setToolTipText(tip);
		item.addListener(SWT.Selection, e -> action.run());
		return item;
	}

	protected abstract String getEmptyMessage();

	protected Color getBackgroundColor() {
		return getParent().getBackground();
	}

	void setTitle(String title) {
		control.setText(title);
		// Lays out the header again so the label takes the width of its new text.
		control.getParent().layout(true);
	}

	void setConnection(Connection3 connection) {
		docsView.setConnection(connection);
	}

	/** A run started; cancel abandons it. */
	void runWith(Connection3 connection, Runnable cancel) {
		// The callback is stored before setBusy enables the cancel button, so the button has
		// something to run from the start.
		this.cancel = cancel;
		setConnection(connection);
		setBusy(true);
	}

	void setBusy(boolean busy) {
		// Calls that arrive after the panel is closed are ignored.
		if (isDisposed()) {
			return;
		}
		cancelItem.setEnabled(busy);
		refreshItem.setEnabled(!busy);
		setCursor(busy ? getDisplay().getSystemCursor(SWT.CURSOR_APPSTARTING) : null);
		// Only the first busy call saves the state; a second setBusy(true) during a run keeps the
		// saved state instead of overwriting it with Running.
		if (busy && state != OutputState.Running) {
			stateBeforeRun = state;
			state = OutputState.Running;
			setInfo("Running...");
		} else if (!busy && state == OutputState.Running) {
			state = stateBeforeRun;
			setInfo("");
		}
	}

	/** Shows the documents of the cursor, up to the limit; a null cursor means the output went to a collection. */
	void showResults(Connection3 connection, MongoCursor cursor, Duration time, AggregateCommand command, AggregateCommand previous) {
		cancel = null;
		// The state is set before setBusy(false), so setBusy finds no Running state and only
		// resets the buttons and the cursor.
		state = OutputState.Results;
		setBusy(false);
		docsView.command = command;
		String took = " in " + time.toMillis() + " ms";
		if (cursor == null) {
			// With no cursor, Written replaces the Results state just set.
			state = OutputState.Written;
			placeholder.setText("The last stage wrote the documents to a collection.");
			stack.topControl = placeholder;
			setInfo("Done" + took);
		} else {
			List<Document> documents = new ArrayList<>();
			boolean more;
			try (MongoCursor<Document> results = cursor) {
				// Reads at most resultsLimit documents, then one more hasNext shows whether any
				// remain, and the try closes the cursor either way. Example: with a limit of 50
				// and 120 results, 50 documents are kept and the info reads "50+ documents, the
				// first 50 shown, in 35 ms".
				while (documents.size() < resultsLimit && results.hasNext()) {
					documents.add(results.next());
				}
				more = results.hasNext();
			}
			docsView.setSource(connection, command.getDatabase(), command.getCollection());
			docsView.setDocuments(documents);
			stack.topControl = docsView;
			setInfo(documents.size() + (more ? "+ documents, the first " + resultsLimit + " shown," : " documents") + took);
		}
		// New results are current again, so markOutdated can add its note once more.
		outdated = false;
		body.layout(true, true);
	}

	/** The pipeline changed after the run, so the documents shown may differ from a new run's. */
	void markOutdated() {
		// Only shown results or the written note can go out of date; a placeholder or a running
		// panel is left unchanged.
		if (!outdated && (state == OutputState.Results || state == OutputState.Written)) {
			outdated = true;
			setInfo(info.getText() + " (out of date)");
		}
	}

	private void setInfo(String text) {
		info.setText(text);
		info.getParent().layout(true);
	}

	OutputState getState() {
		return state;
	}

	DocumentsView getDocsView() {
		return docsView;
	}

	List<Document> getDocuments() {
		return docsView.getDocuments();
	}

	/** The results view; its export writes all documents of the last run's pipeline to a JSON file. */
	static class ResultsView extends DocumentsView implements DuplicateCollectionListener {
		/**
		 * Set by showResults to the command of the last run, which export runs again.
		 */
		AggregateCommand command;

		ResultsView(Composite parent) {
			super(parent, null);
		}

		@Override
		public void export() {
			// Export is refused when there was no run or no connection, or when StageOperator
			// reports that the last stage is an out stage specific to Atlas.
			if (command == null || command.getConnection() == null || StageOperator.isLastStageOutAndAtlasSpecific(command.getPipeline())) {
				MessageDialogs.showInfo(getShell(), "Export", "There are no results of a run to export.");
				return;
			}
			FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
			dialog.setFilterExtensions(new String[] {"*.json"});
			dialog.setFileName(command.getCollection() + ".json");
			// With overwrite set, the dialog asks for confirmation before an existing file is
			// replaced.
			dialog.setOverwrite(true);
			String path = dialog.open();
			if (path == null) {
				return;
			}
			// A local copy lets the thread keep this run's command even if a later showResults
			// replaces the field.
			AggregateCommand run = command;
			// The aggregation runs again on its own thread over every result, not only the
			// documents shown, so the UI stays responsive during a long export.
			new NamedThread(() -> {
				long count = 0;
				try (Writer out = Files.newBufferedWriter(Path.of(path));
						MongoCursor<Document> results = AggregateCommand.applyOptions(run.getConnection().getDatabase(run.getDatabase())
								.getCollection(run.getCollection()).aggregate(run.getPipeline()), run.getOptions(), run.getReadOptions()).iterator()) {
					out.write("[\n");
					while (results.hasNext()) {
						// Writes a JSON array with a comma before every document except the first.
						// Example: two documents give "[\n" + first + ",\n" + second + "\n]\n".
						out.write((count++ > 0 ? ",\n" : "") + results.next().toJson());
					}
					out.write("\n]\n");
					// An effectively final copy of count, so the lambda can use it.
					long exported = count;
					WidgetUtils.runIfAlive(this, () -> MessageDialogs.showInfo(getShell(), "Export", exported + " documents exported to " + path));
				} catch (Exception e) {
					// A failure of either the file or the query is logged and shown, and anything
					// already written stays in the file.
					Logger.error(e, "Exporting aggregation results failed");
					WidgetUtils.runIfAlive(this, () -> MessageDialogs.showError(getShell(), "Export", e));
				}
			}, "AggregationExport").start();
		}
	}
}
