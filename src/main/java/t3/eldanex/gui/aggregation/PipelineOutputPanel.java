/*
 * Hosts one PipelineOutputTable that fills this SWT composite and forwards each OutputListener
 * callback to it, ignoring the OutputKind argument. Setting the connection, running and showing
 * results are dropped once the panel is disposed. Refresh reruns the full pipeline through the
 * owning AggregationComposite, but only after the table has left its execution placeholder state.
 */
package t3.eldanex.gui.aggregation;

import com.mongodb.client.MongoCursor;

import java.time.Duration;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import app.utils.connman.Connection3;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docsview.DocumentsView;
import t3.utils.command.aggregate.AggregateCommand;

public class PipelineOutputPanel extends Composite implements OutputListener {
	AggregationComposite queryTab;
	protected OutputTableBase output;


	public PipelineOutputPanel(Composite parent, AggregationComposite queryTab) {
		super(parent, SWT.NONE);
		this.queryTab = queryTab;
		setLayout(LayoutBuilder.create().build());
		initOutput();
	}


	private void initOutput() {
		// The panel is both the table's parent and its listener; the table's refresh action routes
		// back through refresh() below.
		output = new PipelineOutputTable(this, this, queryTab, null, 1024, this::refresh,
			() -> queryTab.restorePipelineOutput());
		output.setTitle("Pipeline Output");
		output.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
	}


	@Override
	public void setConnection(Connection3 conn, OutputKind kind) {
		// Callbacks can arrive after the panel closes, so this return skips calls into the table.
		if (isDisposed()) {
			return;
		}
		output.setConnection(conn);
	}


	@Override
	public void runWith(Connection3 conn, OutputKind kind, Runnable refresh) {
		if (isDisposed()) {
			return;
		}
		output.runWith(conn, refresh);
	}


	@Override
	public void showResults(Connection3 conn, MongoCursor r, Duration execTime, AggregateCommand cr, AggregateCommand io,
			OutputKind kind) {
		if (isDisposed()) {
			return;
		}
		output.showResults(conn, r, execTime, cr, io);
	}


	@Override
	public void setBusy(OutputKind kind, boolean state) {
		output.setBusy(state);
	}


	boolean hasRun() {
		// Any state other than the placeholder counts as run, not only Results.
		return output.getState() != OutputState.ExecutionPlaceholder;
	}


	boolean hasResults() {
		return output.getState() == OutputState.Results;
	}


	void refresh() {
		// Before the first execution, refresh does nothing, so the table's refresh action cannot
		// start the first run.
		if (output.getState() == OutputState.ExecutionPlaceholder) {
			return;
		}
		queryTab.runFullPipeline();
	}


	DocumentsView getDocsView() {
		return output.getDocsView();
	}
}
