/*
 * Builds the editor for one pipeline stage: an operator combo, an include check box, a
 * description, a JSON specification editor, and two tables for the documents entering and leaving
 * the stage. Edits are written into the Stage object and then reported to the
 * AggregationComposite. The composite updates the tab label and dirty flag and refreshes stages
 * from this one. Runs are started through the composite, which calls back through the
 * OutputListener methods to fill the table of the matching OutputKind. Input results also feed the
 * content assist word list. The saved state holds only the split weights.
 */
package t3.eldanex.gui.aggregation;

import com.mongodb.client.MongoCursor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import app.utils.connman.Connection3;
import t3.utils.command.aggregate.AggregateCommand;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.SplitPane;
import t3.utils.docking.WidgetUtils;
import t3.utils.docsview.DocsView;
import t3.utils.editor.AnalysisService;
import t3.utils.editor.HighlightableEditor;
import t3.utils.gui.FontKey;
import t3.utils.gui.FontUtils;
import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;

/**
 * The tab of one stage: its operator, whether it is included, its specification, and the
 * documents that reach the stage (input) and leave it (output).
 */
class StageTab extends Composite implements OutputListener, CopyOperation {

	/**
	 * Operator words offered by content assist ahead of field names. refreshProposals splits this
	 * on single spaces, so no entry may contain one.
	 */
	private static final String OPERATOR_WORDS = "$sum $avg $min $max $first $last $push $addToSet $count $eq $ne $gt $gte $lt $lte"
			+ " $in $nin $and $or $not $nor $exists $type $regex $expr $elemMatch $size $all $cond $ifNull $switch $concat $substr"
			+ " $toUpper $toLower $split $strLenCP $arrayElemAt $filter $map $reduce $slice $concatArrays $mergeObjects"
			+ " $objectToArray $arrayToObject $dateToString $dateFromString $year $month $dayOfMonth $hour $add $subtract"
			+ " $multiply $divide $mod $round $abs $toString $toInt $toDouble $toDate $literal";

	/**
	 * Edited in place by this tab; the composite is told after each change.
	 */
	final Stage stage;
	private final AggregationComposite composite;
	private final Label title;
	private final Combo operatorCombo;
	private final Button includeButton;
	private final Label description;
	private final HighlightableEditor specEditor;
	private final SplitPane mainSplit;
	private final SplitPane outputs;
	private final StageOutputTable input;
	private final StageOutputTable output;
	/**
	 * A single processor instance; setShowAutomaticProposals sets it on the editor again after
	 * changing its fields.
	 */
	private final Proposals proposals = new Proposals();
	/**
	 * Set while the tab writes the spec editor itself, so onSpecChanged ignores that change
	 * instead of clearing the stage's template flag.
	 */
	private boolean updating;

	static StageTab create(Composite folder, AggregationComposite composite, Stage stage) {
		return new StageTab(folder, composite, stage);
	}

	StageTab(StageTabState state, ParamMap params) {
		// The params must carry parent, aggregationBuilder and stageEntry. The tab is fully built
		// before saved weights replace the defaults.
		this((Composite) params.get("parent"), (AggregationComposite) params.get("aggregationBuilder"), (Stage) params.get("stageEntry"));
		// States without weights keep the 35/65 default; getState always writes specWeight and
		// outputsWeight together.
		if (state.get("specWeight") != null) {
			mainSplit.setWeights(new int[] {(Integer) state.get("specWeight"), (Integer) state.get("outputsWeight")});
		}
	}

	private StageTab(Composite parent, AggregationComposite composite, Stage stage) {
		super(parent, SWT.NONE);
		this.composite = composite;
		this.stage = stage;
		setLayout(LayoutBuilder.create().margins(8, 8).build());

		Composite top = new Composite(this, SWT.NONE);
		// Five columns hold the title, operator label, combo, check box and description on one
		// row.
		top.setLayout(LayoutBuilder.fillDefaults().columns(5).spacing(8, 0).build());
		top.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
		title = new Label(top, SWT.NONE);
		title.setFont(FontUtils.getFont(FontKey.DIALOG_TITLE_MAIN_FONT, getDisplay()));
		new Label(top, SWT.NONE).setText("Operator:");
		// READ_ONLY limits the combo to listed names, so onOperatorSelected reads one of them from
		// getText.
		operatorCombo = new Combo(top, SWT.DROP_DOWN | SWT.READ_ONLY);
		operatorCombo.setVisibleItemCount(20);
		operatorCombo.addListener(SWT.Selection, e -> onOperatorSelected());
		includeButton = new Button(top, SWT.CHECK);
		includeButton.setText("Include stage in pipeline");
		// A locked stage can't be included or excluded from this tab.
		includeButton.setEnabled(!stage.isLocked());
		// Calls the overridden setEnabled below, which changes the stage's inclusion, not the
		// widget's enabled state.
		includeButton.addListener(SWT.Selection, e -> setEnabled(includeButton.getSelection()));
		description = new Label(top, SWT.NONE);
		description.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());

		mainSplit = new SplitPane(this, SWT.VERTICAL);
		mainSplit.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
		specEditor = new HighlightableEditor(mainSplit, SWT.BORDER, AnalysisService.JAVA_JSON, 8);
		specEditor.setText(stage.getSpecText());
		specEditor.setEditable(!stage.isReadOnly());
		// Added after the initial setText, so loading the stage's text does not count as an edit.
		specEditor.addModifyListener(e -> onSpecChanged());
		outputs = new SplitPane(mainSplit, SWT.HORIZONTAL);
		input = new StageOutputTable(outputs, OutputKind.Input);
		output = new StageOutputTable(outputs, OutputKind.Output);
		// The spec editor gets 35 parts of the height and the outputs 65.
		mainSplit.setWeights(new int[] {35, 65});

		// Runs after all widgets exist: setOperators selects the stage's operator in the combo,
		// and refreshTitle fills the title, check box and description.
		reloadOperators();
		setShowAutomaticProposals(composite.isShowAutomaticProposals());
		refreshTitle();
	}

	void refreshTitle() {
		title.setText("Stage " + stage.position);
		// Reads the stage again, so inclusion changes applied by the composite show here too.
		includeButton.setSelection(stage.isEnabled());
		description.setText(stage.getDescription(false));
		description.setToolTipText(description.getText());
		// The top row is laid out again because the title and description widths change, e.g. from
		// Stage 9 to Stage 10.
		title.getParent().layout(true);
	}

	void clearOperators() {
		operatorCombo.removeAll();
	}

	void reloadOperators() {
		// With no connection the version is null, so every operator is offered.
		Connection3 connection = composite.getConnection();
		setOperators(StageOperator.getCompatibleOperators(connection == null ? null : connection.getServerVersion(),
				composite.getDatabaseName(), composite.getDefaultCollectionName()));
	}

	/** Offers the operators; the stage's own operator stays listed even when the server lacks it. */
	void setOperators(List<StageOperator> operators) {
		operatorCombo.removeAll();
		operators.forEach(operator -> operatorCombo.add(operator.getOperatorName()));
		// An operator loaded from saved text stays selectable when the server version filters it
		// out, or when its name is unknown. It is appended at the end.
		if (operatorCombo.indexOf(stage.getOperatorName()) < 0) {
			operatorCombo.add(stage.getOperatorName());
		}
		operatorCombo.select(operatorCombo.indexOf(stage.getOperatorName()));
	}

	private void onOperatorSelected() {
		String name = operatorCombo.getText();
		// Reselecting the current operator does nothing, so the spec is not replaced.
		if (name.equals(stage.getOperatorName())) {
			return;
		}
		StageOperator operator = StageOperator.fromOperatorName(name);
		Connection3 connection = composite.getConnection();
		// For an unknown name, the current spec is passed as the template. Stage.setOperatorName
		// uses it only when the spec is still a template or blank. So switching an untouched
		// $match stage to $limit replaces its text with 100, while an edited spec stays.
		stage.setOperatorName(name, operator == null ? stage.getSpecText()
				: operator.getTemplateDescription(connection == null ? null : connection.getServerVersion(), composite.getDatabaseName(),
						composite.getDefaultCollectionName()));
		// Hides this write from onSpecChanged, which would otherwise call setSpecText and clear
		// the template flag that setOperatorName just set.
		updating = true;
		specEditor.setText(stage.getSpecText());
		updating = false;
		stageChanged();
	}

	private void onSpecChanged() {
		if (!updating) {
			// A user edit ends the template state, so a later operator change keeps this text.
			stage.setSpecText(specEditor.getText());
			stageChanged();
		}
	}

	private void stageChanged() {
		// The title is updated first; then the composite gets the 0-based index for the tab label,
		// the dirty flag, and the index from which to refresh stages.
		refreshTitle();
		composite.updateStageTabLabel(stage.getIndex());
		composite.setDirty(true);
		composite.refreshStagesFrom(stage.getIndex());
	}

	/** Includes or excludes the stage in the pipeline. */
	@Override
	public void setEnabled(boolean enabled) {
		// The composite applies the change, then the title reads it back. This override never
		// calls the superclass, so the tab widget itself is not disabled here.
		composite.setStageEnabled(stage, enabled);
		refreshTitle();
	}

	void setShowAutomaticProposals(boolean show) {
		// auto decides whether '$' opens proposals; the processor is set on the editor only after
		// its words are refreshed.
		proposals.auto = show;
		refreshProposals();
		specEditor.setContentAssistProcessor(proposals);
	}

	/** Offers the operators and the field names of the documents that reach the stage. */
	void refreshProposals() {
		// LinkedHashSet keeps operator words first and drops duplicates. E.g. a field named count
		// adds count, while $count is already present.
		Set<String> words = new LinkedHashSet<>(List.of(OPERATOR_WORDS.split(" ")));
		// Only input documents count, so field names appear once the stage's input has been run.
		for (Document document : input.getDocuments()) {
			for (String field : document.keySet()) {
				words.add(field);
				words.add("$" + field);
			}
		}
		proposals.words = new ArrayList<>(words);
	}

	DocsView getDocsView() {
		// Returns the input view only when input has results and output has none. In every other
		// case the output view is returned, even without results.
		return output.getState() == OutputState.Results || input.getState() != OutputState.Results ? output.getDocsView() : input.getDocsView();
	}

	/** Runs again the outputs that were shown. */
	void refresh() {
		// A table still at the placeholder was never run and stays so; each other table is run
		// again through the composite.
		if (input.getState() != OutputState.ExecutionPlaceholder) {
			show(OutputKind.Input);
		}
		if (output.getState() != OutputState.ExecutionPlaceholder) {
			show(OutputKind.Output);
		}
	}

	boolean hasRun() {
		return input.getState() != OutputState.ExecutionPlaceholder || output.getState() != OutputState.ExecutionPlaceholder;
	}

	boolean hasResults() {
		return input.getState() == OutputState.Results || output.getState() == OutputState.Results;
	}

	void showTab() {
		layout(true, true);
		specEditor.setFocus();
	}

	void runOutput() {
		show(OutputKind.Output);
	}

	void show(OutputKind kind) {
		if (kind == OutputKind.Input) {
			composite.runInputToStage(stage.getIndex());
		} else {
			composite.runOutputFromStage(stage.getIndex());
		}
	}

	/** Puts the caret at a 1-based line and column of the specification. */
	void highlightError(int line, int column) {
		try {
			int offset = specEditor.getDocument().getLineOffset(Math.max(0, line - 1)) + Math.max(0, column - 1);
			specEditor.select(offset, offset);
		} catch (BadLocationException e) {
			specEditor.select(0, 0);
		}
		specEditor.setFocus();
	}

	Control getOperatorControl() {
		return operatorCombo;
	}

	Control getSpecControl() {
		return specEditor;
	}

	private StageOutputTable table(OutputKind kind) {
		return kind == OutputKind.Input ? input : output;
	}

	/** Gives the input or output table the whole width, or shares it again. */
	private void toggleMaximized(OutputKind kind) {
		// Maximizing the table that is already maximized passes null, which shares the width
		// again.
		outputs.setMaximizedControl(outputs.getMaximizedControl() == table(kind) ? null : table(kind));
	}

	@Override
	public void setConnection(Connection3 conn, OutputKind kind) {
		table(kind).setConnection(conn);
	}

	@Override
	public void runWith(Connection3 conn, OutputKind kind, Runnable cancel) {
		table(kind).runWith(conn, cancel);
	}

	@Override
	public void showResults(Connection3 conn, MongoCursor cursor, Duration execTime, AggregateCommand command, AggregateCommand previous,
			OutputKind kind) {
		// Results can arrive after the tab was closed; a disposed tab drops them.
		if (!isDisposed()) {
			table(kind).showResults(conn, cursor, execTime, command, previous);
			if (kind == OutputKind.Input) {
				// Only input results change the field names offered by content assist.
				refreshProposals();
			}
		}
	}

	@Override
	public void setBusy(OutputKind kind, boolean busy) {
		table(kind).setBusy(busy);
	}

	@Override
	public void setRunKind(OutputKind kind, boolean current) {
		// table() maps every kind but Input to the output table, so FullPipeline is excluded here.
		// When current is false, the table of that kind is marked outdated.
		if (!current && kind != OutputKind.FullPipeline) {
			table(kind).markOutdated();
		}
	}

	@Override
	public PropertyBag getState() {
		StageTabState state = new StageTabState();
		// Two weights, for the spec editor and the outputs, in the order the constructor sets
		// them.
		int[] weights = mainSplit.getWeights();
		state.put("specWeight", weights[0]);
		state.put("outputsWeight", weights[1]);
		return state;
	}

	Map saveState(PropertyBag owner) {
		return getState().toMap();
	}

	/** The input or output table of the stage; opening it gives it the whole width. */
	private class StageOutputTable extends OutputTableBase {

		StageOutputTable(Composite parent, OutputKind kind) {
			// The first action runs this table's kind through show; the second toggles its
			// maximized state.
			super(parent, composite, StageTab.this.stage, 1024, () -> show(kind), () -> toggleMaximized(kind));
			setTitle(kind == OutputKind.Input ? "Stage input" : "Stage output");
			// Double-clicking the table body toggles the same maximize as the second action.
			control.addListener(SWT.MouseDoubleClick, e -> toggleMaximized(kind));
		}

		@Override
		protected String getEmptyMessage() {
			return "Press the run button above to see these documents.";
		}
	}

	/** Completes operator and field names in the specification; auto activates on "$" when allowed. */
	private static class Proposals implements IContentAssistProcessor {
		List<String> words = new ArrayList<>();
		boolean auto;

		@Override
		public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
			String text = viewer.getDocument().get();
			int start = offset;
			// Walks back over letters, digits, $, _ and . to find the word being typed. E.g. with
			// "{ $su" before the caret, the prefix is $su and $sum is offered.
			while (start > 0 && (Character.isLetterOrDigit(text.charAt(start - 1)) || "$_.".indexOf(text.charAt(start - 1)) >= 0)) {
				start--;
			}
			String prefix = text.substring(start, offset);
			int from = start;
			// Words equal to the prefix are left out, so a finished word offers nothing. Each
			// proposal replaces the prefix and puts the caret after the word.
			return words.stream().filter(word -> word.startsWith(prefix) && !word.equals(prefix))
					.map(word -> new CompletionProposal(word, from, prefix.length(), word.length())).toArray(ICompletionProposal[]::new);
		}

		@Override
		public char[] getCompletionProposalAutoActivationCharacters() {
			// null turns auto activation off; typing $ opens proposals only when auto is set.
			return auto ? new char[] {'$'} : null;
		}

		@Override
		public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
			return null;
		}

		@Override
		public char[] getContextInformationAutoActivationCharacters() {
			return null;
		}

		@Override
		public String getErrorMessage() {
			return null;
		}

		@Override
		public IContextInformationValidator getContextInformationValidator() {
			return null;
		}
	}

	/** The saved state of a stage tab: how its specification and outputs share the height. */
	static class StageTabState extends PropertyBag {
		StageTabState() {
		}

		StageTabState(Map map) {
			super(map);
		}

		@Override
		public int getVersion() {
			return 1;
		}

		@Override
		public String getType() {
			return "StageTab";
		}

		@Override
		public CopyOperation createComponent(ParamMap params) {
			// The caller's params supply the constructor's parent, composite and stage; this state
			// supplies only the weights.
			return new StageTab(this, params);
		}
	}
}
