/*
 * Edits the source of a find-query export: a toolbar with open, copy and paste items sits above a
 * QueryEditor that mirrors the MongoQuerySource held in the inherited options. Edits made in the
 * editor are pushed field by field into the source, and then onUpdate runs. update() pulls the
 * source back into the editor, so that source is the state both directions share. Paste accepts a
 * bare JSON document as the query, or text that QueryParser understands, which may also switch the
 * collection. createToolItems must run before update, copyQuery or pasteQuery, since it creates
 * the editor and tool items they use.
 */
package t3.utils.export.formatui;

import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.common.aggregation.ErrorDialog;
import t3.utils.AppInfo;
import t3.utils.Clipboard;
import t3.utils.ExportSelectionListener;
import t3.utils.Feature;
import t3.utils.PanelType;
import t3.utils.Platform;
import t3.utils.QueryEditor;
import t3.utils.QueryField;
import t3.utils.data.parsing.json.ClipboardWriter;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.export.options.ExportOptions;
import t3.utils.export.source.MongoQuerySource;
import t3.utils.export.source.ScriptSource;
import t3.utils.export.dialog.ExportFormat;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.query.QueryParser;
import t3.utils.query.model.QueryDescription;

public class MongoQueryExportPanel extends ExportEditorPanel {
	/**
	 * Matches text whose whole content, ignoring surrounding whitespace, starts with { and ends
	 * with }; DOTALL lets the braces span lines, so "{\n a: 1\n}" matches while "db.c.find({})"
	 * does not.
	 */
	private final Pattern jsonPattern = Pattern.compile("\\A\\s*\\{.*\\}\\s*\\z", Pattern.DOTALL); //$NON-NLS-1$
	private QueryEditor queryEditor;
	private ToolItem openItem;
	private ToolItem pasteItem;

	public MongoQueryExportPanel(
			final Composite parent,
			final int style,
			final ExportOptions exportOptions,
			final Runnable onUpdate,
			final Supplier collectionsHandler) {
		
	    super(parent, style, exportOptions, onUpdate, collectionsHandler);
 	}

	/**
	 * Create tool items
	 */
	@Override
	public void createToolItems() {
		final MongoQuerySource queryOptions = (MongoQuerySource) options.getSource();
		// Open and paste are enabled only while the source has a query reference; the copy item is
		// never disabled here.
		final boolean enabled = queryOptions.getQueryRef() != null;
		// Row selection in the editor is offered for every format except MONGODUMP.
		final boolean selectable = !options.getFormat().equals(ExportFormat.MONGODUMP); 
		
		final ToolBar toolBar = WidgetFactory.TOOLBAR.create(this);
		openItem = new ToolItem(toolBar, SWT.PUSH);
		openItem.setImage(IconLoader.load(IconName.Open));
		openItem.setText("Open query"); //$NON-NLS-1$
		openItem.setEnabled(enabled);
		openItem.addSelectionListener(new QueryEditListener(this, queryOptions));
	
		final ToolItem copyItem = new ToolItem(toolBar, SWT.PUSH);
		copyItem.setImage(IconLoader.load(IconName.Copy));
		copyItem.setText("Copy to clipboard"); //$NON-NLS-1$
		copyItem.addSelectionListener(new CopyQueryListener(this));
	
		pasteItem = new ToolItem(toolBar, SWT.PUSH);
		pasteItem.setImage(IconLoader.load(IconName.Paste));
		pasteItem.setText("Paste from clipboard"); //$NON-NLS-1$
		pasteItem.setEnabled(enabled);
		pasteItem.addSelectionListener(new PasteQueryListener(this, toolBar, queryOptions));
	
		// The change callback reads the source from options at call time rather than using the
		// captured queryOptions, writes every editor field into it and then notifies the owner
		// through onUpdate.
		queryEditor = new QueryEditor(
				this, 
				selectable,
				() -> {
					final MongoQuerySource querySource = (MongoQuerySource) options.getSource();
				    querySource.setQuery(queryEditor.getQuery());
				    querySource.setProjection(queryEditor.getProjection());
				    querySource.setSort(queryEditor.getSort());
				    querySource.setLimit(queryEditor.getLimit());
				    querySource.setSkip(queryEditor.getSkip());
				    querySource.setHint(queryEditor.getHint());
					querySource.setSelection(ExportSelectionListener.toSelection(queryEditor.getSelectionState()));
					onUpdate.run();				
				}, 
				onCancel);
		
		queryEditor.setValues(
				queryOptions.getQuery(), 
				queryOptions.getProjection(), 
				queryOptions.getSort(), 
				queryOptions.getLimit(), 
				queryOptions.getSkip(), 
				queryOptions.getHint(),
				ExportSelectionListener.fromSelection(queryOptions.getSelection()));
	}

	@Override
	public void update() {
		final MongoQuerySource queryOptions = (MongoQuerySource) options.getSource();
		final boolean enabled = queryOptions.getQueryRef() != null;
		// The query reference can change between calls, so enabling is recomputed on each update.
		openItem.setEnabled(enabled);
		pasteItem.setEnabled(enabled);

		queryEditor.setValues(
				queryOptions.getQuery(), 
				queryOptions.getProjection(), 
				queryOptions.getSort(), 
				queryOptions.getLimit(), 
				queryOptions.getSkip(), 
				queryOptions.getHint(),
				ExportSelectionListener.fromSelection(queryOptions.getSelection()));
		queryEditor.refresh();
	}

	@Override
	public int getPreferredWidth() {
		// Example: a selectable format on Linux gives (int)(215 * 1.2) = 258 pixels, while
		// MONGODUMP on another platform gives 170.
		final double factor = Platform.isLinux()?  1.2 : 1;
		final boolean selectable = !options.getFormat().equals(ExportFormat.MONGODUMP);
		return (int)((selectable ? 215 : 170) * factor); 
	}

	@Override	
	protected void loadQuery(final ScriptSource source) {
		// When the feature check fails, the method returns without calling the inherited loading
		// logic; the check is shown on the toolbar's shell.
		if (!AppInfo.checkFeature(openItem.getParent().getShell(), Feature.EXPORT_FIND_QUERY)) {
			return;
		}
		super.loadQuery(source);
	}

	@Override
	public void copyQuery() {
		// With syntax errors present, nothing is copied and a dialog is shown instead. The text
		// gathers the raw value of each failing field among query, projection and sort, joined by
		// ", ", and the message gathers "description: error" lines joined by newlines; errors in
		// query and sort give text "query, sort".
		final Map<QueryField, String> errors = queryEditor.getErrors();
		if (!errors.isEmpty()) {
			String text = ""; //$NON-NLS-1$
			String message = ""; //$NON-NLS-1$
			if (errors.containsKey(QueryField.QUERY)) {
				text += queryEditor.getQuery();
				message += QueryField.QUERY.getDescription() + ": " + errors.get(QueryField.QUERY); //$NON-NLS-1$
			}
			if (errors.containsKey(QueryField.PROJECTION)) {
				text += (text.isEmpty() ? "" : ", ") + queryEditor.getProjection(); //$NON-NLS-1$ //$NON-NLS-2$
				message += (message.isEmpty() ? "" : "\n") + QueryField.PROJECTION.getDescription() + ": " + errors.get(QueryField.PROJECTION); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (errors.containsKey(QueryField.SORT)) {
				text += (text.isEmpty() ? "" : ", ") + queryEditor.getSort(); //$NON-NLS-1$ //$NON-NLS-2$
				message += (message.isEmpty() ? "" : "\n") + QueryField.SORT.getDescription() + ": " + errors.get(QueryField.SORT); //$NON-NLS-1$ //$NON-NLS-2$
			}
			
			final Shell shell = WidgetUtils.getDisplay().getActiveShell();
			final ErrorDialog dialog = new ErrorDialog(
					shell, 
					"Failed to copy", //$NON-NLS-1$
					"Failed to copy query\n\nSyntax Error:\n" + message, //$NON-NLS-1$
					text); 
			dialog.open();
			return;
		}
		
		final MongoQuerySource queryOptions = (MongoQuerySource)options.getSource();
		// Without errors, the source's query text is copied rather than values read from the
		// editor.
		Clipboard.copyText(queryOptions.getQueryText());
	}
	
	@Override
	public void pasteQuery(final UUID connectionId, String clipboardText) {
		try {
			// A bare JSON document replaces only the query; the other fields are reloaded
			// unchanged from the source into the editor.
			if (jsonPattern.matcher(clipboardText).matches()) {
				new ClipboardWriter().write(clipboardText, true);
				final MongoQuerySource qo = (MongoQuerySource)options.getSource();
				qo.setQuery(clipboardText);
				
				queryEditor.setValues(
						qo.getQuery(), 
						qo.getProjection(), 
						qo.getSort(), 
						qo.getLimit(), 
						qo.getSkip(), 
						qo.getHint(),
						ExportSelectionListener.fromSelection(qo.getSelection()));
			} else {
				// A null parse result is turned into an exception so it reaches the same error
				// dialog as a parser failure.
				final QueryDescription queryDescription = QueryParser.parse(clipboardText);
				if (queryDescription == null) {
					throw new Exception();
				}
				
				String collection = options.getSource().getCollectionName();
				
				// KEEP keeps the current collection, SWITCH takes the parsed one, and CANCEL
				// returns before anything is changed or onUpdate runs.
				final ConflictChoice choice = resolveConflict(connectionId, queryDescription.getCollectionName());
				switch (choice) {
				case KEEP:
					break;
				case SWITCH:
					collection = queryDescription.getCollectionName();
					break;
				case CANCEL:
					return;
				default:
					break;
				}
				
				// The description is applied to the editor first, and the source is then filled
				// from the editor's getters.
				queryEditor.applyDescription(queryDescription);
				final MongoQuerySource qo = (MongoQuerySource)options.getSource();
				qo.setCollectionName(collection);
				qo.setQuery(queryEditor.getQuery());
				qo.setProjection(queryEditor.getProjection());
				qo.setSort(queryEditor.getSort());
				qo.setLimit(queryEditor.getLimit());
				qo.setSkip(queryEditor.getSkip());			
				qo.setHint(queryEditor.getHint());
			}
			
			// Runs after either branch succeeds, but not after a cancel or an exception.
			onUpdate.run();
		} catch (Exception e) {
			// Any exception from either branch ends here; the dialog shows the exception text
			// together with the full clipboard text.
			Logger.error("A paste from clipboard error occured"); //$NON-NLS-1$

			final Shell shell = WidgetUtils.getDisplay().getActiveShell();
			final ErrorDialog dialog = new ErrorDialog(
					shell, 
					"Failed to paste", //$NON-NLS-1$
					"Failed to paste query\n\nSyntax Error:\n" + e, //$NON-NLS-1$
					clipboardText); 
			dialog.open();
		}
	}
	
	@Override
	public PanelType getPanelType() {
		return PanelType.MONGO_QUERY;
	}
}
