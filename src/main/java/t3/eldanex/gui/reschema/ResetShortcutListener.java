/*
 * Builds the form for one unit. load fills it from the definition, and commitEdits writes every
 * field back and then runs the onChange callback. Combo items are added in enum declaration order,
 * so a combo index and the enum ordinal are the same number in both directions. Every widget
 * listener calls commitEdits, and the loading flag stops the Modify events that load itself causes
 * from writing half-loaded values back.
 */
package t3.eldanex.gui.reschema;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;

/**
 * The page of one reschema unit: which source documents are read, the $project stage that gives
 * them their new shape, and how they go into the targets. Every edit goes straight into the
 * unit's definition.
 */
class ResetShortcutListener extends Composite
{
	private final RemoveAllListener definition;
	private final Runnable onChange;
	private final Label sourceLabel;
	private final Combo modeCombo;
	private final Spinner limitSpinner;
	private final Text queryText;
	private final Text projectionText;
	private final Combo insertionCombo;
	/**
	 * True only while load sets the widgets, because setText fires Modify events that would
	 * otherwise commit.
	 */
	private boolean loading;

	ResetShortcutListener(Composite parent, IntSupplier number, RemoveAllListener definition, Runnable onChange,
			Consumer<ResetShortcutListener> detach)
	{
		super(parent, SWT.NONE);
		this.definition = definition;
		this.onChange = onChange;
		setLayout(LayoutBuilder.create().columns(2).equalWidth(false).margins(8, 8).build());
		var toolBar = new ToolBar(this, SWT.FLAT);
		toolBar.setLayoutData(LayoutDataBuilder.create().span(2, 1).build());
		var detachItem = new ToolItem(toolBar, SWT.PUSH);
		detachItem.setText("Open in a separate window");
		// The callback receives this page and decides where it goes.
		detachItem.addListener(SWT.Selection, e -> detach.accept(this));
		// The number is read once, so a later renumbering doesn't change this label.
		new Label(this, SWT.NONE).setText("Unit #" + number.getAsInt() + " source:");
		sourceLabel = new Label(this, SWT.NONE);
		sourceLabel.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
		new Label(this, SWT.NONE).setText("Documents:");
		var read = new Composite(this, SWT.NONE);
		read.setLayout(LayoutBuilder.fillDefaults().columns(2).build());
		modeCombo = new Combo(read, SWT.READ_ONLY);
		Arrays.stream(ScanMode.values()).forEach(m -> modeCombo.add(m.toString()));
		limitSpinner = new Spinner(read, SWT.BORDER);
		// Selection 1000, minimum 1, maximum Integer.MAX_VALUE, no decimal digits, step 1, page
		// step 100.
		limitSpinner.setValues(1000, 1, Integer.MAX_VALUE, 0, 1, 100);
		queryText = text("Query (filter):");
		projectionText = text("New schema ($project):");
		new Label(this, SWT.NONE).setText("Insertion mode:");
		insertionCombo = new Combo(this, SWT.READ_ONLY);
		Arrays.stream(InsertionMode.values()).forEach(m -> insertionCombo.add(m.toString()));
		load(definition.getSource(), definition.getOptions());
		// The listeners are added after the first load, so that load commits nothing.
		modeCombo.addListener(SWT.Selection, e -> commitEdits());
		limitSpinner.addListener(SWT.Modify, e -> commitEdits());
		queryText.addListener(SWT.Modify, e -> commitEdits());
		projectionText.addListener(SWT.Modify, e -> commitEdits());
		insertionCombo.addListener(SWT.Selection, e -> commitEdits());
	}

	private Text text(String label)
	{
		new Label(this, SWT.NONE).setText(label);
		var text = new Text(this, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
		text.setLayoutData(LayoutDataBuilder.create().grab(true, true).hint(-1, 80).build());
		return text;
	}

	/** Shows the source and its read options. */
	void load(SourceSpec source, ScanOptions options)
	{
		loading = true;
		sourceLabel.setText(ResultsPanel.describe(source.getId(), source.getDatabase(), source.getCollection()).getString());
		modeCombo.select(options.getMode().ordinal());
		limitSpinner.setSelection(options.getLimit());
		queryText.setText(options.getQuery());
		projectionText.setText(options.getProjection());
		// The insertion mode is kept on the definition, not on the scan options.
		insertionCombo.select(definition.getInsertionMode().ordinal());
		loading = false;
	}

	/** Puts what the page shows into the definition and reports the change. */
	void commitEdits()
	{
		// Reading a disposed widget throws, so edits that arrive after disposal are dropped.
		if (loading || isDisposed())
			return;
		var options = definition.getOptions();
		options.setMode(ScanMode.values()[modeCombo.getSelectionIndex()]);
		options.setLimit(limitSpinner.getSelection());
		// Trimmed text that is blank makes toPipeline skip the $match or $project stage.
		options.setQuery(queryText.getText().trim());
		options.setProjection(projectionText.getText().trim());
		definition.setInsertionMode(InsertionMode.values()[insertionCombo.getSelectionIndex()]);
		onChange.run();
	}
}
