/*
 * Builds one radio tile per ExportSourceType2 value and records a clicked type in
 * wizard.selectedSourceType and in the settings node under LAST_SOURCE_KEY. A tile whose feature
 * is unavailable gets no click listener and is disabled. The aggregate-query tile is also disabled
 * when the preset format is mongodump. When the application is feature gated, a teaser is shown,
 * and its callback rebuilds the whole page once gating is lifted. refresh re-checks the remembered
 * tile or falls back to the first enabled one.
 */
package t3.utils.export.wizard;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import t3.utils.AppInfo;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.export.gui.wizard.ExportModel;
import t3.utils.export.dialog.ExportFormat;
import t3.utils.export.dialog.ExportSourceType2;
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
 * The Wizard page that users see to pick the source type for a new export.
 */
public class NewSourcePage extends WizardPage
{
	private ExportModel wizard;
	private ExportFormat format = null;
	/**
	 * Maps each ExportSourceType2 to its tile. It is a raw map, so every lookup is cast, and it is
	 * cleared and refilled on each build.
	 */
	private Map tilesBySource = new HashMap();

	private final SettingsKey settings;
	private static final String LAST_SOURCE_KEY = "lastSelectedNewSourceType";
	/**
	 * Remembered so rebuildIfFeatureChanged can dispose the children and rebuild in the same
	 * parent.
	 */
	private Composite container;
	/**
	 * Captured at build time. The rebuild check compares it with the current gating state.
	 */
	private boolean featureGated;

	public NewSourcePage(ExportModel wizard, ExportFormat format)
	{
		super("new_source_page");
		setTitle("Export source");
		setDescription("Please choose an export source");
		this.wizard = wizard;
		this.format = format;

		// Uses the same "ExportWizard" node that ExportFormatPage uses. It is written only when an
		// active tile is clicked.
		settings = SettingsRegistry.getInstance().node("ExportWizard");
	}

	public NewSourcePage(ExportModel wizard)
	{
		this(wizard, null);
	}

	@Override
	public void createPageContent(Composite parent)
	{
		// style
		this.container = parent;
		getShell().setLayout(LayoutBuilder.create().margins(0, 0).build());
		parent.setLayout(LayoutBuilder.create().margins(0, 0).build());

		setHeader(parent, getTitle(), getDescription());

		RadioOptionGroup radioGroup = new RadioOptionGroup(parent, SWT.NONE);
		radioGroup.setLayout(LayoutBuilder.create()
				.margins(15, 15, 0, 6)
				.spacing(-1, 15).build());
		radioGroup.setLayoutData(LayoutDataBuilder.create()
				.align(SWT.FILL, SWT.FILL)
				.grab(true, false).build());

		// if the application is feature gated, show the teaser
		// otherwise, tiles of unavailable features get a help link
		featureGated = AppInfo.getInstance().isFeatureGated();
		// The teaser calls rebuildIfFeatureChanged, so unlocking features here redraws the tiles.
		if (featureGated)
		{
			new FeatureTeaser(radioGroup, "export aggregation queries", this::rebuildIfFeatureChanged);
		}
		
		tilesBySource.clear();

		for(ExportSourceType2 item : ExportSourceType2.values())
		{
			String detailText = "";
			boolean featureActive = (item.getAppFeature() == null || AppInfo.hasFeature(item.getAppFeature()));
			// The help link is added only when the app is not gated and the feature is missing. In
			// the gated case the teaser stands in for per-tile links.
			if (!featureGated && !featureActive)
			{
				detailText = TextUtils2.asLink(HelpLinks.linkFor(item.getAppFeature(), "export-wizard"));
			}
			
			RadioOption source = null;
			source = new RadioOption(radioGroup, RadioOptionBuilder.create(
						item.getDescriptionTitle(), item.getDescriptionExtra())
						.withLinkText(detailText)
						.build());

			// only listen for clicks when the feature is active
			if (featureActive)
			{
				// A click only updates the model and the stored setting. It does not trigger a
				// button refresh.
				source.addListener(evt -> {
					wizard.selectedSourceType = item;
					settings.put(LAST_SOURCE_KEY, item.toString());
				});
			}
			else
			{
				// disable the tile when the feature is not available
				source.setEnabled(false);
			}

			tilesBySource.put(item, source);
		}
		
		// aggregate queries are not offered for mongodump exports
		RadioOption aggradio = (RadioOption)tilesBySource.get(ExportSourceType2.AGGREGATE_QUERY);
		// ANDing with the current state keeps a tile disabled for a missing feature still
		// disabled. For example, with format MONGODUMP it is off either way, and with a null
		// format the tile keeps its state.
		aggradio.setEnabled(aggradio.isEnabled() && !ExportFormat.MONGODUMP.equals(format));

		((RadioOption)tilesBySource.get(wizard.selectedSourceType)).setChecked(true);
		// Only the connection-tree tile receives focus at build time. Other remembered types are
		// just checked.
		if (wizard.selectedSourceType == ExportSourceType2.CONNECTION_TREE_ITEM)
		{
			((RadioOption)tilesBySource.get(ExportSourceType2.CONNECTION_TREE_ITEM)).focus();
		}
		// The parent composite itself is registered as the page control.
		setControl(parent);
	}

	private void rebuildIfFeatureChanged()
	{
		// Acts only on the change from gated to ungated. A page that was never gated, or is still
		// gated, is left alone.
		if(featureGated && !AppInfo.getInstance().isFeatureGated())
		{
			// once no longer gated, remove the page contents and rebuild them
			Control[] kids = container.getChildren();
			for (Control kid : kids)
			{
				kid.dispose();
			}
			// Rebuilding resets featureGated to the current (ungated) state, so later calls do
			// nothing. layout(true, true) recomputes sizes for the new children.
			createPageContent(container);
			container.layout(true,true);
		}
	}
	
	@Override
	public void refresh()
	{
		rebuildIfFeatureChanged();
		
		// If the remembered tile is missing or disabled, only a tile is checked.
		// wizard.selectedSourceType is not written here.
		RadioOption source = (RadioOption)tilesBySource.get(wizard.selectedSourceType);
		if (source == null || !source.isEnabled())
		{
			// if we aren't showing the last option, set the first active one
			for(ExportSourceType2 item : ExportSourceType2.values())
			{
				// Enum declaration order decides which enabled tile becomes the fallback.
				source = (RadioOption)tilesBySource.get(item);
				if (source != null && source.isEnabled())
				{
					source.setChecked(true);
					source.focus();
					break;
				}
			}
		}
		else
		{
			source.setChecked(true);
			source.focus();
		}
	}
}
