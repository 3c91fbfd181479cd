/*
 * Builds the JSON export settings panel and turns fetched documents into preview text. The format
 * and layout radio buttons have selection listeners in this package. Those listeners write
 * straight into the package-visible exportOptions and button fields, then call markDirty and
 * onChanged. updateSelections copies the options back into the buttons. The panel also registers
 * with the options' data-masking unit: onDataChanged reapplies masking when the source type
 * supports it. openEditor gives the masking unit a source mapping on first use and then opens the
 * masking dialog.
 */
package t3.utils.export.formatui;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.utils.connman.ConnectionManager;
import t3.eldanex.gui.datamasking.MaskableTypes;
import t3.eldanex.gui.datamasking.datamaskinggui.actions.MaskingEditorDialog;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingUnit;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.SourceCollectionRef;
import t3.utils.AppInfo;
import t3.utils.SqlSourceBuilder;
import t3.utils.ToolBarHost;
import t3.utils.editor.AnalysisService;
import t3.utils.text.FieldTextExtractor;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.export.ExportSettings;
import t3.utils.export.JsonFormat;
import t3.utils.export.options.ExportOptions;
import t3.utils.export.options.JsonOptions;
import t3.utils.sqlexport.model.SqlIdentifier;
import t3.utils.sqlexport.model.SqlTableDef;

/**
 * JSON export panel
 */
public class JsonExportPanel extends ExportFormatPanel implements ToolBarHost {
	/**
	 * Package-visible so the selection listeners can read and change this options object, which
	 * they share with the panel.
	 */
	JsonOptions exportOptions;
	Button shellButton;
	Button exportButton;
	/**
	 * noCommasButton has no flag of its own and stands for the case where neither the comma flag
	 * nor the array flag is set.
	 */
	Button noCommasButton;
	Button commasButton;
	Button arrayButton;
	private Composite container;
	
	public JsonExportPanel(
			final Composite parent,
			final JsonOptions exportOptions,
			final Runnable onChanged,
			final Runnable onUpdate,
			final Function sortHandler,
			final Supplier sourceSupplier,
			final Supplier settingsSupplier,
			final Consumer resultConsumer) {

		super(
				parent, 
				SWT.NONE, 
				onChanged,
				onUpdate,
				sortHandler,
				sourceSupplier,
				AnalysisService.JAVA_JSON, 
				settingsSupplier, 
				resultConsumer);
		
		this.exportOptions = exportOptions;
		
		final DataMaskingUnit masking = exportOptions.getMasking();
		// The dispose listener below removes this registration again, so the masking unit keeps no
		// reference to a disposed panel.
		masking.addListener(this);
		addDisposeListener((DisposeEvent event) -> {
			exportOptions.getMasking().removeListener(this);
		});

		createToolItems();
	}

	@Override
	protected void createContents(final Composite container) {
		this.container = container;
		
		// The sections are built in display order: header, format radios, preview, then advanced
		// options, with spacers between them.
		bindOptions(container, exportOptions);
		
		createHeader(container);
		createSpacer(container);
		createFormatSection(container);
		createPreview(container);
		createSpacer(container);
		createAdvancedSection(container);
	}
	
	@Override
	public void openEditor(final Shell shell) {
		final DataMaskingUnit masking = exportOptions.getMasking();
		// A mapping is built only on first use, and an existing mapping is reused unchanged.
		if (masking.getMapping() == null) {
			final List fields = getSelectedFields();
			final String collection = getExportOptions().getSource().getCollectionName();
			// With no fields selected, the mapping names only the collection with an empty table
			// definition. Otherwise SqlSourceBuilder builds a source from the collection and the
			// selected fields.
			if (fields.isEmpty()) {
				masking.setMapping(
						new SourceCollectionRef(
								new SqlIdentifier(null, collection, new SqlTableDef())));
			} else {
				masking.setMapping(
						new SourceCollectionRef(
								SqlSourceBuilder.build(collection, fields, true, true, true)));
			}
		}
		
		// Opening the editor marks masking as required before the dialog opens, whatever the user
		// then does in it.
		exportOptions.setMaskingRequired(true);
		editorDialog = new MaskingEditorDialog(shell, masking);
		editorDialog.open();
	}

	private void createFormatSection(final Composite container) {
		final Composite area = new Composite(container, SWT.NONE);
		area.setLayout(LayoutBuilder.create().margins(0, 0).build());
		area.setLayoutData(LayoutDataBuilder.create().grab(true, false).align(SWT.FILL, SWT.FILL).build());
		
		final Label sectionLabel = new Label(area, SWT.NONE);
		sectionLabel.setText("Format options"); //$NON-NLS-1$
		sectionLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
		
		// Each format choice sits in a two-column composite, with the radio in one column and its
		// wrapped description label in the other.
		final Composite mongoShellComp = new Composite(area, SWT.NONE);
		mongoShellComp.setLayout(LayoutBuilder.create().margins(0, 0).columns(2).build());
		mongoShellComp.setLayoutData(LayoutDataBuilder.create().grab(true, false).align(SWT.FILL, SWT.FILL).build());

		shellButton = new Button(mongoShellComp, SWT.RADIO);
		shellButton.setText("JSON - mongo shell / " + AppInfo.getName()); //$NON-NLS-1$

		final Label shellLabel = WidgetUtils.createWrappedLabel(
				mongoShellComp, 
				"This produces the rich, type-conserving JSON format that the MongoDB shell uses. You can paste this format directly into the shell.\n\nNote: the shell currently cannot insert code-with-scope values. Until this changes, we mark such values with a place-holder CodeWScope() function.\n\nThis format is lossless for imports into " //$NON-NLS-1$
				+ AppInfo.getName() + "."); //$NON-NLS-1$
		shellLabel.setLayoutData(LayoutDataBuilder.create().align(SWT.END, SWT.CENTER).build());

		final Composite exportComp = new Composite(area, SWT.NONE);
		exportComp.setLayout(LayoutBuilder.create().margins(0, 0).columns(2).build());
		exportComp.setLayoutData(LayoutDataBuilder.create().grab(true, false).align(SWT.FILL, SWT.FILL).build());
		
		exportButton = new Button(exportComp, SWT.RADIO);
		exportButton.setText("JSON - mongoexport"); //$NON-NLS-1$
		
		final Label exportLabel = WidgetUtils.createWrappedLabel(
				exportComp, 
				"This produces the JSON format that the mongoexport tool generates.\n\nNote that this format is not completely type-preserving e.g. complex types like code or symbols will be converted to simple string values."); //$NON-NLS-1$

		exportLabel.setLayoutData(LayoutDataBuilder.create().align(SWT.END, SWT.CENTER).build());
		
		// The two format radios have different parents, and SWT groups radios only among siblings,
		// so each listener clears the other radio itself.
		exportButton.addSelectionListener(new MongoExportSelectionListener(this));
		shellButton.addSelectionListener(new MongoShellSelectionListener(this));
	}

	private void createAdvancedSection(final Composite container) {
		final Label sectionLabel = new Label(container, SWT.NONE);
		sectionLabel.setText("Advanced"); //$NON-NLS-1$
		sectionLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));

		// These three radios share one parent, so SWT keeps them mutually exclusive without extra
		// code.
		noCommasButton = new Button(container, SWT.RADIO);
		noCommasButton.setText("Export without commas between documents"); //$NON-NLS-1$
		noCommasButton.setLayoutData(LayoutDataBuilder.create().build());

		commasButton = new Button(container, SWT.RADIO);
		commasButton.setText("Export with commas between documents"); //$NON-NLS-1$
		commasButton.setLayoutData(LayoutDataBuilder.create().build());

		arrayButton = new Button(container, SWT.RADIO);
		arrayButton.setText("Export as document array"); //$NON-NLS-1$
		arrayButton.setLayoutData(LayoutDataBuilder.create().build());
		
		noCommasButton.addSelectionListener(new DocumentsNoCommasListener(this));
		commasButton.addSelectionListener(new DocumentsWithCommasListener(this));
		arrayButton.addSelectionListener(new DocumentArrayListener(this));
	}

	@Override
	protected String formatDocuments(final List docs) {
		// An empty list yields an empty string, so array mode never prints a bare pair of
		// brackets.
		if (docs.isEmpty()) {
			return ""; //$NON-NLS-1$
		}
		
		final StringBuilder sb = new StringBuilder();
		final boolean array = exportOptions.isArrayFormat();
		final boolean commas = exportOptions.isCommaSeparated();
		if (array) {
			sb.append("[\n"); //$NON-NLS-1$
		}

		// Each document is rendered by its own FieldTextExtractor in the chosen JSON format. For
		// documents A and B, array mode gives "[\nA,\nB\n]", comma mode gives "A,\nB", and neither
		// gives "A\nB".
		sb.append(String.join(array || commas ? ",\n" : "\n", (Iterable) docs.stream() //$NON-NLS-1$ //$NON-NLS-2$
				.map(doc -> new FieldTextExtractor()
						.withFormat(exportOptions.getJsonFormat())
						.extract(doc).text)
				.collect(Collectors.toList())));

		if (array) {
			sb.append("\n]"); //$NON-NLS-1$
		}

		return sb.toString();
	}

	@Override
	public ExportOptions getExportOptions() {
		return exportOptions;
	}

	@Override
	protected void updateSelections() {
		super.updateSelections();
		shellButton.setSelection(exportOptions.getJsonFormat().equals(JsonFormat.JSON_MONGO_SHELL));
		exportButton.setSelection(exportOptions.getJsonFormat().equals(JsonFormat.JSON_MONGOEXPORT));
		commasButton.setSelection(exportOptions.isCommaSeparated());
		arrayButton.setSelection(exportOptions.isArrayFormat());
		// No-commas is derived: it is selected only when neither the comma button nor the array
		// button is.
		noCommasButton.setSelection(!commasButton.getSelection() && !arrayButton.getSelection());
	}

	@Override
	protected void onRefresh(final RefreshEvent event) {
		super.onRefresh(event);
		// Options are synced right after the superclass refresh and before the columns from the
		// current ExportSettings are applied; settingsSupplier must supply that type.
		super.syncOptions();
		
		final ExportSettings settings = (ExportSettings)settingsSupplier.get();
		applyColumns(settings.columns);

		// The id field is set to _id only when the source reports one; otherwise it is cleared to
		// null rather than kept from an earlier source.
		if (exportOptions.getSource().hasIdField()) {
			exportOptions.setIdField("_id"); //$NON-NLS-1$
		} else {
			exportOptions.setIdField(null);
		}
		
		container.layout();
	}
	
	@Override
	public void onDataChanged(final Object data) {
		// Marked dirty before masking, so the change is recorded even if applying masking throws.
		markDirty();
		try {
			if (MaskableTypes.isSupported(exportOptions.getSource())) {
				applyMasking();
			}
		} catch (Exception e) {
			// Masking errors are only logged, and onChanged still runs afterwards.
			Logger.error(e);
		}

		onChanged.run();
	}
	
	@Override
	public void openInEditor() {
		// Returns quietly when there is no options object or no source to open.
		if (getExportOptions() == null || getExportOptions().getSource() == null) {
			return;
		}
		// Opens a collection tab on the open connection whose id the source holds, using the
		// source's database and collection names.
		AppWindow.getInstance().openCollectionTab(
				ConnectionManager.getInstance().getOpenConnection(getExportOptions().getSource().getConnectionId()),
				getExportOptions().getSource().getDatabaseName(),
				getExportOptions().getSource().getCollectionName());
	}
}
