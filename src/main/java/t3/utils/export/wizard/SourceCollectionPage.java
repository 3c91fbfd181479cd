/*
 * Lets the user pick one collection or view in a connection tree. For the query type held in
 * wizard.selectedSourceType, which NewSourcePage sets, it builds a default query on that item as
 * the only entry of wizard.selectedSources. Every selection change rewrites the shared model,
 * recomputes singleSource and refreshes the wizard buttons. isPageComplete then requires that
 * single source to match the chosen query type.
 */
package t3.utils.export.wizard;

import com.mongodb.AggregationOptions;

import java.util.Collections;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import app.eldanex.gui.ConnectionTreePanel;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.export.gui.wizard.ExportModel;
import t3.utils.export.sources.AggregateQuery;
import t3.utils.export.sources.FindQuery;
import t3.utils.export.dialog.ExportSourceType2;
import t3.utils.gui.wizard.WizardPage;
import t3.utils.opentree.CollectionNode;
import t3.utils.opentree.NamedItem;
import t3.utils.opentree.ViewSource;

/**
 * The wizard page for selecting the collection from which to base an operation.
 * Used for a collection in the connection view when the user chose FIND or AGGREGATE queries as
 * a source.
 */
public class SourceCollectionPage extends WizardPage
{
	private ExportModel wizard;
	private ConnectionTreePanel treeView;

	public SourceCollectionPage(ExportModel wizard)
	{
		super("Source collection selection");
		setTitle("Choose the source collection to query");
		setDescription("Select a collection or view from the connection tree that you would like to query");
		this.wizard = wizard;
	}

	@Override
	protected void createPageContent(Composite parent)
	{
		// style
		getShell().setLayout(LayoutBuilder.create().margins(0, 0).build());
		parent.setLayout(LayoutBuilder.create().margins(0, 0).build());

		setHeader(parent, getTitle(), getDescription());

		// setup the container for the controls
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(LayoutBuilder.create()
				.margins(15, 15, 0, 6)
				.spacing(-1, 10).build());
		container.setLayoutData(LayoutDataBuilder.create()
				.align(SWT.FILL, SWT.FILL)
				.grab(true, true).hint(-1, 400).build());

		// Each selection event is cast and passed to onSelectionChanged, which owns all model
		// updates for this page.
		treeView = new ConnectionTreePanel(container, false,
				12, s -> onSelectionChanged((IStructuredSelection) s),
				wizard.connectionManager);
	}

	/**
	 * Builds a default query for the selected collection or view.
	 * @param selection
	 */
	private void onSelectionChanged(IStructuredSelection selection)
	{
		// Selecting nothing, or several items, empties the sources so the page cannot complete.
		if (selection.size() != 1)
		{
			// nothing or several items selected
			wizard.selectedSources.clear();
		}
		else
		{
			Object obj = selection.getFirstElement();
			// Only collection nodes and view sources qualify. Both are read through NamedItem for
			// the database and collection names.
			if (obj instanceof CollectionNode || obj instanceof ViewSource)
			{
				NamedItem collNode = (NamedItem)obj;

				wizard.selectedSources.clear();

				// populate the correct query type with the query defaults
				if (wizard.selectedSourceType == ExportSourceType2.FIND_QUERY)
				{
					// The find query starts with empty "{}" documents and zero or false for the
					// remaining settings, so the user edits it later.
					wizard.selectedSources.add(new FindQuery(
							collNode.getDatabaseName(),
							collNode.getName(),
							collNode.getName(),
							"{}", "{}", "{}",
							0, 0, false, null));
				}
				else if (wizard.selectedSourceType == ExportSourceType2.AGGREGATE_QUERY)
				{
					// The aggregation starts with an empty pipeline and driver-default
					// AggregationOptions.
					wizard.selectedSources.add(new AggregateQuery(
							collNode.getDatabaseName(),
							collNode.getName(),
							collNode.getName(),
							Collections.emptyList(),
							AggregationOptions.builder().build()));
				}

				// Set even when the source type is neither FIND_QUERY nor AGGREGATE_QUERY and no
				// source was added.
				wizard.selectedNode = collNode.getConnectionNode();
			}
			else
			{
				wizard.selectedSources.clear();
			}
		}

		// The size check short-circuits, so an empty list never reaches get(0). One query gives
		// true only if it reports supportsSingleSource.
		wizard.singleSource = (wizard.selectedSources.size() == 1) &&
				wizard.selectedSources.get(0).supportsSingleSource();
		getWizard().getContainer().updateButtons();
	}

	@Override
	public boolean isPageComplete()
	{
		// For example, if the user goes back and switches from AGGREGATE_QUERY to FIND_QUERY, the
		// stored AggregateQuery fails this check until a collection is selected again.
		return isCurrentPage() && wizard.selectedSources.size() == 1 &&
				((wizard.selectedSourceType == ExportSourceType2.FIND_QUERY && wizard.selectedSources.get(0) instanceof FindQuery) ||
						(wizard.selectedSourceType == ExportSourceType2.AGGREGATE_QUERY && wizard.selectedSources.get(0) instanceof AggregateQuery));
	}

	@Override
	public void refresh()
	{
		// Delegates to the tree panel's onShow each time the page is refreshed.
		treeView.onShow();
	}

	@Override
	public void dispose()
	{
		// The tree panel is disposed after the page itself.
		super.dispose();
		treeView.dispose();
	}
}
