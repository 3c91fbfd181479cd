package t3.utils.export.wizard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import t3.utils.AppInfo;
import t3.utils.Feature;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.export.gui.wizard.ExportModel;
import t3.utils.export.gui.wizard.ExportSummaryWizard;
import t3.utils.export.sources.DatabaseSource;
import t3.utils.export.query.ExportQueryTarget;
import t3.utils.export.sources.FindQuery;
import t3.utils.export.sources.ServerSource;
import t3.utils.export.dialog.ExportFormat;
import t3.utils.export.dialog.RadioOption;
import t3.utils.export.dialog.RadioOptionBuilder;
import t3.utils.export.dialog.RadioOptionGroup;
import t3.utils.export.widgets.FeatureTeaser;
import t3.utils.HelpLinks;
import t3.utils.gui.wizard.WizardPage;
import t3.utils.TextUtils2;
import t3.utils.settings.SettingsKey;
import t3.utils.settings.SettingsRegistry;

/**
 * Wizard page for choosing the export format.
 * With a single source all formats may be enabled, otherwise only JSON and mongodump.
 */
public class ExportFormatPage extends WizardPage
{
	private ExportModel wizard;
	/**
	 * Maps each ExportFormat to its tile. It is cleared and refilled on every build, so it always
	 * matches the current tiles.
	 */
	private Map itemByFormat = new HashMap();

	private final SettingsKey settings;
	private static final String LAST_FORMAT_KEY = "lastSelectedExportFormat";
	private Composite container;
	private boolean featureGated;

	public ExportFormatPage(ExportModel wizard)
	{
		super("export_format_page");
		setTitle("Select the export format");
		setDescription("");	// actual description is completely dynamic
		this.wizard = wizard;

		settings = SettingsRegistry.getInstance().node("ExportWizard");
	}

	@Override
	public void createPageContent(Composite parent)
	{
		// style
		this.container = parent;
		getShell().setLayout(LayoutBuilder.create().margins(0, 0).build());
		parent.setLayout(LayoutBuilder.create().margins(0, 0).build());

		setHeader(parent, getTitle(), getDescription());

		// setup the container for the controls
		RadioOptionGroup radioGroup = new RadioOptionGroup(parent, SWT.NONE);
		radioGroup.setLayout(LayoutBuilder.create()
				.margins(15, 15, 0, 6)
				.spacing(-1, 15).build());
		radioGroup.setLayoutData(LayoutDataBuilder.create()
				.align(SWT.FILL, SWT.FILL)
				.grab(true, false).build());

		// Captured at build time. rebuildIfFeatureChanged compares it against the current state to
		// detect an unlock.
		featureGated = AppInfo.getInstance().isFeatureGated();
		if (featureGated)
		{
			new FeatureTeaser(radioGroup, "enjoy more export formats", this::rebuildIfFeatureChanged);
		}

		itemByFormat.clear();
		boolean radioSet = false;

		// False when the remembered format needs a feature the app lacks. In that case the first
		// format in enum order gets checked instead. If no format is remembered, this stays true.
		boolean lastSelected = (wizard.selectedFormat == null || wizard.selectedFormat.getAppFeature() == null ||
				AppInfo.hasFeature(wizard.selectedFormat.getAppFeature()));

		for (ExportFormat format : ExportFormat.values())
		{
			RadioOption item;
			String detailText = "";
			boolean featureActive = (format.getAppFeature() == null || AppInfo.hasFeature(format.getAppFeature()));
			if (!featureGated && !featureActive)
			{
				detailText = TextUtils2.asLink(HelpLinks.linkFor(format.getAppFeature(), "export-wizard"));
			}

			item = new RadioOption(radioGroup, RadioOptionBuilder.create(
						format.getDescriptionTitle(), format.getDescriptionExtra())
						.withLinkText(detailText)
						.build());

			// only listen for clicks when the feature is active
			if (featureActive)
			{
				// Inactive tiles get no listener, so clicking them never changes selectedFormat.
				item.addListener(evt -> selectFormat(format));
			}

			// select the last format if it is enabled, otherwise fall back to the first one
			if ((format.equals(wizard.selectedFormat) && featureActive) ||
					(!radioSet && !lastSelected))
			{
				radioSet = true;
				item.setChecked(true);
				item.focus();
				selectFormat(format);
			}

			itemByFormat.put(format, item);
		}

		setControl(parent);
	}

	private void selectFormat(ExportFormat format)
	{
		wizard.selectedFormat = format;
		// Stored in the shared "ExportWizard" settings group, which NewSourcePage also writes to.
		settings.put(LAST_FORMAT_KEY, format.toString());
		getWizard().getContainer().updateButtons();
	}

	private void rebuildIfFeatureChanged()
	{
		// Only the gated-to-ungated change triggers a rebuild. Gaining the gate while the page is
		// open does nothing.
		if(featureGated && !AppInfo.getInstance().isFeatureGated())
		{
			// changed from gated to ungated case
			Control[] kids = container.getChildren();
			for (Control kid : kids)
			{
				// Every child, header included, must go before the rebuild. Otherwise
				// createPageContent would add a second set of controls to the same container.
				kid.dispose();
			}
			createPageContent(container);
			// Forces a relayout of the freshly created children.
			container.layout(true,true);
			updateButtons();
		}
	}

	public void updateButtons()
	{
		// select the tiles available based on the number of sources selected
		if (wizard.singleSource)
		{
			enableAllFormats();
		}
		else
		{
			enableBasicFormats();
		}

		// check the currently selected export format
		// if the selected item was disabled, select the first enabled item
		RadioOption item = (RadioOption)itemByFormat.get(wizard.selectedFormat);
		if (item == null || !item.isEnabled())
		{
			// If no tile is both active and enabled, selectedFormat stays null and isPageComplete
			// reports false.
			wizard.selectedFormat = null;
			if (item != null)
			{
				item.setChecked(false);
			}

			for (ExportFormat option : ExportFormat.values())
			{
				boolean optionActive = (option.getAppFeature() == null || AppInfo.hasFeature(option.getAppFeature()));
				if (optionActive && ((RadioOption)itemByFormat.get(option)).isEnabled())
				{
					((RadioOption)itemByFormat.get(option)).setChecked(true);
					((RadioOption)itemByFormat.get(option)).focus();
					wizard.selectedFormat = option;
					break;
				}
			}
			// selectedFormat changed, so the wizard must re-read page completion.
			getWizard().getContainer().updateButtons();
		}
		else
		{
			item.setChecked(true);
			item.focus();
		}
	}

	private void setFormatEnabled(ExportFormat format, boolean enabled)
	{
		// Formats without a tile are skipped.
		if (itemByFormat.get(format) != null)
		{
			((RadioOption)itemByFormat.get(format)).setEnabled(enabled);
		}
	}

	private void enableAllFormats()
	{
		// JSON
		setFormatEnabled(ExportFormat.JSON, AppInfo.hasFeature(Feature.EXPORT_TO_JSON));

		// mongodump only available in some circumstances
		setFormatEnabled(ExportFormat.MONGODUMP, isMongoDumpAllowed());

		// CSV
		setFormatEnabled(ExportFormat.CSV, AppInfo.hasFeature(Feature.EXPORT_TO_CSV));

		// SQL
		setFormatEnabled(ExportFormat.SQL, AppInfo.hasFeature(Feature.SQL_EXPORT));

		// Collection
		setFormatEnabled(ExportFormat.COLLECTION, AppInfo.hasFeature(Feature.EXPORT_TO_ANOTHER_COLLECTION));
	}

	/**
	 * With several sources, CSV, SQL and collection exports are off whatever features the app has.
	 */
	private void enableBasicFormats()
	{
		// JSON
		setFormatEnabled(ExportFormat.JSON, AppInfo.hasFeature(Feature.EXPORT_TO_JSON));

		// mongodump only available in some circumstances
		setFormatEnabled(ExportFormat.MONGODUMP, isMongoDumpAllowed());

		// CSV only available for a single source
		setFormatEnabled(ExportFormat.CSV, false);

		// SQL only available for a single source
		setFormatEnabled(ExportFormat.SQL, false);

		// Collection only available for a single source
		setFormatEnabled(ExportFormat.COLLECTION, false);
	}

	@Override
	public boolean isPageComplete()
	{
		return isCurrentPage() && wizard.selectedFormat != null;
	}

	@Override
	public void refresh()
	{
		// The rebuild must come first so the enabling below applies to the new tiles, not disposed
		// ones.
		rebuildIfFeatureChanged();
		updateButtons();
		updateDescription();
	}

	public void updateDescription()
	{
		// The owning wizard must be an ExportSummaryWizard, or this cast fails.
		StyledString summary = ((ExportSummaryWizard)getWizard()).getSummary();
		// Keeps the plain text in the description as well as the styled version.
		setDescription(summary.toString());
		super.setStyledDescription(summary);
	}

	/**
	 * mongodump is only offered when every selected source is of one of the supported types.
	 */
	private boolean isMongoDumpAllowed()
	{
		List<Class<?>> allowedClasses = new ArrayList<>(Arrays.asList(
				DatabaseSource.class,
				ServerSource.class,
				ExportQueryTarget.class,
				FindQuery.class));

		// Compares exact classes, so subclasses of the allowed types do not match. An empty source
		// list allows mongodump.
		return wizard.selectedSources.stream().allMatch(s -> allowedClasses.contains(s.getClass()));
	}
}
