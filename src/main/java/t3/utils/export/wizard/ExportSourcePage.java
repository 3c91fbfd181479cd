/*
 * Builds the wizard page where the user picks one export source from four radio options: entire
 * collection/view, current query, current cursor and selected documents. Each option's listener
 * replaces exportModel.selectedSources with a one-element list holding the matching source from
 * exportModel.sourceOptions, sets sourceSelected, stores the choice in the "ExportWizard" settings
 * node and refreshes the wizard buttons. On activation the page restores the stored choice if that
 * option is still enabled, falls back to a default otherwise, and writes the matching source into
 * the model. The page counts as complete once the source list is non-empty and holds no nulls.
 */
package t3.utils.export.wizard;

import java.util.Collections;
import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import t3.utils.AppInfo;
import t3.utils.Feature;
import t3.utils.TextUtils2;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.export.source.FindQuerySource;
import t3.utils.export.gui.wizard.ExportModel;
import t3.utils.export.dialog.ExportSourceType;
import t3.utils.export.dialog.RadioOption;
import t3.utils.export.dialog.RadioOptionBuilder;
import t3.utils.export.dialog.RadioOptionGroup;
import t3.utils.export.widgets.ResultsPanel;
import t3.utils.HelpLinks;
import t3.utils.gui.wizard.WizardPage;
import t3.utils.settings.SettingsKey;
import t3.utils.settings.SettingsRegistry;

public class ExportSourcePage extends WizardPage
{
	private ExportModel exportModel;
	private RadioOption entireCollectionOption, currentQueryOption, currentCursorOption, selectedDocumentsOption;
	/**
	 * Settings node written by every option listener and read back by selectedSourceOption, so the
	 * last choice survives between wizard runs.
	 */
	private final SettingsKey preferences;
	/**
	 * The stored value is read back with ExportSourceType.valueOf, so it must equal a constant
	 * name or valueOf throws IllegalArgumentException.
	 */
	private static final String SOURCE_TYPE_KEY = "lastSelectedExportSourceType";
	/**
	 * Kept so rebuildSourceOptions can empty this composite and build the page into it again.
	 */
	private Composite container;
	/**
	 * Captured each time the content is built; rebuildSourceOptions compares it with the current
	 * gated state to decide whether a rebuild is due.
	 */
	private boolean showEnhancedSources;

	public ExportSourcePage(ExportModel exportModel)
	{
		super("query_result_source_page");
		setTitle("Export source");
		setDescription("Please choose an export source");
		this.exportModel = exportModel;
		this.preferences = SettingsRegistry.getInstance().node("ExportWizard");
	}

	@Override
	public void createPageContent(final Composite container)
	{
		// createPageContent runs again on rebuild, so the field is simply overwritten with the
		// same composite.
		this.container = container;
		this.getShell().setLayout(LayoutBuilder.create().margins(0, 0).build());
		container.setLayout(LayoutBuilder.create().margins(0, 0).build());
		setHeader(container, this.getTitle(), this.getDescription());
		final RadioOptionGroup radioOptionGroup = new RadioOptionGroup(container, SWT.NONE);
		radioOptionGroup.setLayout(LayoutBuilder.create().margins(15, 15, 0, 6).spacing(-1, 15).build());
		radioOptionGroup.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());
		showEnhancedSources = AppInfo.getInstance().isFeatureGated();
		if (showEnhancedSources)
		{
			// The panel gets rebuildSourceOptions as its callback, so the options can be rebuilt
			// from inside it.
			new ResultsPanel(radioOptionGroup, "enjoy more export sources", this::rebuildSourceOptions);
		}
		// The link text is empty when the enhanced sources are shown or the feature is available;
		// otherwise it is a help link for the feature.
		entireCollectionOption = new RadioOption(radioOptionGroup,
				RadioOptionBuilder.create("Entire Collection/View", "Export the entire collection/view").withLinkText((showEnhancedSources || AppInfo.hasFeature(Feature.EXPORT_ENTIRE_COLLECTION)) ? "" : TextUtils2.asLink(HelpLinks.linkFor(Feature.EXPORT_ENTIRE_COLLECTION, "export-wizard"))).build());
		entireCollectionOption.addListener(option ->
		{
			//clear all of the other selections if this option is chosen
			exportModel.selectedSources = Collections.singletonList(exportModel.sourceOptions.collectionSource);
			exportModel.sourceSelected = true;
			preferences.put(SOURCE_TYPE_KEY, ExportSourceType.ENTIRE_COLLECTION.toString());
			getWizard().getContainer().updateButtons();
		});
		// Enablement comes from the model's flags; selectedSourceOption checks the same flags, so
		// a disabled option is never restored from settings.
		entireCollectionOption.setEnabled(exportModel.sourceOptions.enabledEntireCollection.get());
		// The help link and feature check depend on the query kind: a FindQuerySource maps to the
		// find-query feature, and any other source to the aggregation-query feature.
		Feature feature = exportModel.sourceOptions.querySource instanceof FindQuerySource ? Feature.EXPORT_FIND_QUERY : Feature.EXPORT_AGGREGATION_QUERY;
		currentQueryOption = new RadioOption(radioOptionGroup,
				RadioOptionBuilder.create("Current Query Result", "Export the current query result.\n" + AppInfo.getName() + " will execute the query again before exporting. You can continue working with the query results after the export.").withLinkText((showEnhancedSources || AppInfo.hasFeature(feature)) ? "" : TextUtils2.asLink(HelpLinks.linkFor(feature, "export-wizard"))).build());
		currentQueryOption.addListener(option ->
		{
			//clear all of the other selections if this option is chosen
			exportModel.selectedSources = Collections.singletonList(exportModel.sourceOptions.querySource);
			exportModel.sourceSelected = true;
			preferences.put(SOURCE_TYPE_KEY, ExportSourceType.CURRENT_QUERY.toString());
			getWizard().getContainer().updateButtons();
		});
		currentQueryOption.setEnabled(exportModel.sourceOptions.enabledQuery.get());
		currentCursorOption = new RadioOption(radioOptionGroup,
				RadioOptionBuilder.create("Current Cursor", "Export the current cursor. " + AppInfo.getName() + " will export the current page of documents and the remaining documents in the cursor.\nNote that this will exhaust the cursor, meaning you will have to execute the query again if you wish to page through more documents.\nExporting the current cursor cannot be saved as a task.").withLinkText((showEnhancedSources || AppInfo.hasFeature(Feature.EXPORT_CURRENT_CURSOR)) ? "" : TextUtils2.asLink(HelpLinks.linkFor(Feature.EXPORT_CURRENT_CURSOR, "export-wizard"))).build());
		currentCursorOption.addListener(option ->
		{
			//clear all of the other selections if this option is chosen
			exportModel.selectedSources = Collections.singletonList(exportModel.sourceOptions.cursorSource);
			exportModel.sourceSelected = true;
			// The cursor option is stored as CURRENT_QUERY_RESULT, and selectedSourceOption maps
			// that constant back to currentCursorOption.
			preferences.put(SOURCE_TYPE_KEY, ExportSourceType.CURRENT_QUERY_RESULT.toString());
			getWizard().getContainer().updateButtons();
		});
		currentCursorOption.setEnabled(exportModel.sourceOptions.enabledCurrentCursor.get());
		selectedDocumentsOption = new RadioOption(radioOptionGroup,
				RadioOptionBuilder.create("Selected Documents", "Export the currently selected document(s).\nExporting selected document(s) cannot be saved as a task.").withLinkText((showEnhancedSources || AppInfo.hasFeature(Feature.EXPORT_SELECTED_DOCUMENTS)) ? "" : TextUtils2.asLink(HelpLinks.linkFor(Feature.EXPORT_SELECTED_DOCUMENTS, "export-wizard"))).build());
		selectedDocumentsOption.addListener(option ->
		{
			//clear all of the other selections if this option is chosen
			exportModel.selectedSources = Collections.singletonList(exportModel.sourceOptions.selectionSource);
			exportModel.sourceSelected = true;
			preferences.put(SOURCE_TYPE_KEY, ExportSourceType.SELECTED_DOCUMENTS.toString());
			getWizard().getContainer().updateButtons();
		});
		selectedDocumentsOption.setEnabled(exportModel.sourceOptions.enabledSelectedDocs.get());
	}

	private RadioOption selectedSourceOption()
	{
		// An empty default means no choice has been stored yet, which skips straight to the
		// defaults.
		final String lastSource = preferences.get(SOURCE_TYPE_KEY, "");
		if (!lastSource.isEmpty())
		{
			final ExportSourceType type = ExportSourceType.valueOf(lastSource);
			// A stored type is honoured only while its option is enabled. For example, stored
			// SELECTED_DOCUMENTS with enabledSelectedDocs false and enabledQuery true falls
			// through and returns currentQueryOption.
			if ( type.equals(ExportSourceType.ENTIRE_COLLECTION) && exportModel.sourceOptions.enabledEntireCollection.get())
			{
				return entireCollectionOption;
			}
			else if (type.equals(ExportSourceType.CURRENT_QUERY) && exportModel.sourceOptions.enabledQuery.get())
			{
				return currentQueryOption;
			}
			else if (type.equals(ExportSourceType.CURRENT_QUERY_RESULT) && exportModel.sourceOptions.enabledCurrentCursor.get())
			{
				return currentCursorOption;
			}
			else if (type.equals(ExportSourceType.SELECTED_DOCUMENTS) && exportModel.sourceOptions.enabledSelectedDocs.get())
			{
				return selectedDocumentsOption;
			}
		}
		//configure defaults
		if (exportModel.sourceOptions.enabledQuery.get())
		{
			return currentQueryOption;
		}
		if (exportModel.sourceOptions.enabledCurrentCursor.get())
		{
			return currentCursorOption;
		}
		if (exportModel.sourceOptions.enabledSelectedDocs.get())
		{
			return selectedDocumentsOption;
		}
		return entireCollectionOption;
	}

	@Override
	public boolean onActivate()
	{
		// The model is set here directly rather than through the option listeners, and nothing is
		// written to the settings node on activation.
		final RadioOption selectedOption = selectedSourceOption();
		selectedOption.setChecked(true);
		selectedOption.focus();
		if (selectedOption == currentQueryOption)
		{
			exportModel.selectedSources = Collections.singletonList(exportModel.sourceOptions.querySource);
		}
		else if (selectedOption == currentCursorOption)
		{
			exportModel.selectedSources = Collections.singletonList(exportModel.sourceOptions.cursorSource);
		}
		else if (selectedOption == selectedDocumentsOption)
		{
			exportModel.selectedSources = Collections.singletonList(exportModel.sourceOptions.selectionSource);
		}
		else
		{
			exportModel.selectedSources = Collections.singletonList(exportModel.sourceOptions.collectionSource);
		}
		exportModel.sourceSelected = true;
		this.getWizard().getContainer().updateButtons();
		return super.onActivate();
	}

	@Override
	public boolean isPageComplete()
	{
		// Null, empty, or containing a null source all make the page incomplete.
		return exportModel.selectedSources != null && !exportModel.selectedSources.isEmpty() && exportModel.selectedSources.stream().noneMatch(Objects::isNull);
	}

	private void rebuildSourceOptions()
	{
		// A rebuild happens only when the enhanced sources were shown at build time and gating has
		// since been switched off; any other case returns without touching the widgets.
		if (!showEnhancedSources || AppInfo.getInstance().isFeatureGated())
		{
			return;
		}
		// Every child is disposed, including the header, because createPageContent adds the header
		// again.
		for (Control control : container.getChildren())
		{
			control.dispose();
		}
		createPageContent(container);
		// Relays out the container and all of its descendants so the newly created widgets get
		// sizes.
		container.layout(true, true);
	}

	@Override
	public void refresh()
	{
		rebuildSourceOptions();
	}
}
