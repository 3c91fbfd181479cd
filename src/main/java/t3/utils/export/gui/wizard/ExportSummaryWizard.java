/*
 * Runs an export wizard whose pages all share one ExportModel. The constructor seeds the given
 * sources and the remembered format, addPages decides which source pages to add, and getNextPage
 * routes between pages by identity or by page name. Source pages appear when source options are
 * set or no sources were given; the format page and target page are always added. The target page
 * is reached only for the COLLECTION format, and performFinish fills in missing connection ids and
 * hands the target collection on.
 */
package t3.utils.export.gui.wizard;

import java.util.List;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.wizard.IWizardPage;

import t3.utils.export.dialog.ExportFormat;
import t3.utils.export.dialog.ExportSourceType2;
import t3.utils.export.source.ScriptSource;
import t3.utils.export.source.ScriptSourceFactory;
import t3.utils.export.unit.ExportUnitFactory;
import t3.utils.export.wizard.ConnectionTreePage;
import t3.utils.export.wizard.ExportFormatPage;
import t3.utils.export.wizard.ExportSourcePage;
import t3.utils.export.wizard.NewSourcePage;
import t3.utils.export.wizard.SourceCollectionPage;
import t3.utils.export.wizard.TargetCollectionPage;
import t3.utils.gui.wizard.BaseWizard;
import t3.utils.settings.SettingsRegistry;

/**
 * The export wizard: source kind and sources (unless given), format, and the target collection
 * for exports to a collection. The last choices are kept in the "ExportWizard" settings.
 */
public class ExportSummaryWizard extends BaseWizard {

    /**
     * Shared with every page built in addPages and with subclasses, which read the choices from it
     * after the wizard ends.
     */
    protected final ExportModel model = new ExportModel();
    private IWizardPage formatPage;
    private IWizardPage targetPage;

    /**
     * Passes null, so the wizard starts with no sources and adds the source pages unless
     * sourceOptions is set before addPages runs.
     */
    public ExportSummaryWizard() {
        this(null);
    }

    /**
     * singleSource is true only when exactly one source is given and that source reports it
     * supports single-source export.
     */
    protected ExportSummaryWizard(List sources) {
        setWindowTitle("Export");
        if (sources != null) {
            model.selectedSources.addAll(sources);
            model.singleSource = sources.size() == 1 && model.selectedSources.get(0).supportsSingleSource();
        }
        String format = SettingsRegistry.getInstance().node("ExportWizard").get("lastSelectedExportFormat", "");
        // An empty saved value falls back to JSON; any other value is parsed as a constant name,
        // so a name matching no ExportFormat makes valueOf throw IllegalArgumentException.
        model.selectedFormat = format.isEmpty() ? ExportFormat.JSON : ExportFormat.valueOf(format);
    }

    @Override
    public void addPages() {
        // sourceOptions takes precedence over given sources: when set, only ExportSourcePage comes
        // before the format page.
        if (model.sourceOptions != null) {
            addPage(new ExportSourcePage(model));
        } else if (model.selectedSources.isEmpty()) {
            addPage(new NewSourcePage(model));
            addPage(new ConnectionTreePage(model));
            addPage(new SourceCollectionPage(model));
        }
        // Kept in fields because getNextPage and canFinish compare the current page to these exact
        // instances.
        formatPage = new ExportFormatPage(model);
        targetPage = new TargetCollectionPage(model);
        addPage(formatPage);
        addPage(targetPage);
    }

    @Override
    public IWizardPage getNextPage(IWizardPage page) {
        // The next page is looked up by name: the connection tree page for CONNECTION_TREE_ITEM,
        // the collection page for any other source type.
        if (page instanceof NewSourcePage) {
            return getPage(model.selectedSourceType == ExportSourceType2.CONNECTION_TREE_ITEM
                    ? "conn_tree_selection_page" : "Source collection selection");
        }
        if (page == formatPage) {
            return model.selectedFormat == ExportFormat.COLLECTION ? targetPage : null;
        }
        // Every other page, including the tree, collection and source-options pages, leads
        // straight to the format page; the target page has no next page.
        return page == targetPage ? null : formatPage;
    }

    @Override
    public boolean canFinish() {
        IWizardPage page = getContainer().getCurrentPage();
        // && binds tighter than ||, so finishing needs either a complete format page with a format
        // other than COLLECTION, or a complete target page.
        return page == formatPage && page.isPageComplete() && model.selectedFormat != ExportFormat.COLLECTION
                || page == targetPage && page.isPageComplete();
    }

    @Override
    public boolean performFinish() {
        // Sources without a connection id take the connection of the node picked on the tree page;
        // the cast throws ClassCastException for any source that is not a ScriptSource.
        for (ScriptSourceFactory source : model.selectedSources) {
            ScriptSource scriptSource = (ScriptSource) source;
            if (scriptSource.getConnectionId() == null && model.selectedNode != null) {
                scriptSource.setConnectionId(model.selectedNode.getConnection().getId());
            }
        }
        if (model.selectedFormat == ExportFormat.COLLECTION) {
            ExportUnitFactory.useCollectionTarget(model.targetCollection);
        }
        return true;
    }

    /**
     * Returns the model's own list, so changes made by callers reach the wizard.
     */
    public List getSources() {
        return model.selectedSources;
    }

    public ExportFormat getFormat() {
        return model.selectedFormat;
    }

    /** What is exported, for the format page's description. */
    public StyledString getSummary() {
        StyledString summary = new StyledString("Choose how to export ");
        // Example: one source appends its toString text; three sources append "3 sources", and an
        // empty list gives "0 sources".
        summary.append(model.selectedSources.size() == 1 ? String.valueOf(model.selectedSources.get(0))
                : model.selectedSources.size() + " sources", StyledString.QUALIFIER_STYLER);
        return summary;
    }

    /** The source a target must differ from, for the target page's description. */
    public StyledString getSourceHint() {
        StyledString hint = new StyledString("Choose the collection to export ");
        // Only the first source is named even when there are several; with none, nothing is
        // appended before " into".
        if (!model.selectedSources.isEmpty()) {
            hint.append(String.valueOf(model.selectedSources.get(0)), StyledString.QUALIFIER_STYLER);
        }
        return hint.append(" into");
    }
}
