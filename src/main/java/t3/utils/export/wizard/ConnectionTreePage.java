/*
 * A wizard page that lets the user pick items in a connection tree panel and turns that selection
 * into export sources on the shared ExportModel. Each selection change clears
 * wizard.selectedSources and resolves the selected objects through SourceResolver. With a preset
 * format, only a single item counts, and it is filtered by what that format accepts. Without one,
 * every resolvable DataSourceNode is added and singleSource is recomputed. The page reports
 * complete once at least one source was collected, and refresh and dispose act on the tree panel
 * built in createPageContent.
 */
package t3.utils.export.wizard;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import app.eldanex.gui.ConnectionTreePanel;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.export.gui.wizard.ExportModel;
import t3.utils.export.dialog.ExportFormat;
import t3.utils.export.sources.CollectionSource;
import t3.utils.export.sources.DatabaseSource;
import t3.utils.export.query.ExportQueryTarget;
import t3.utils.export.source.ScriptSourceFactory;
import t3.utils.export.sources.ServerSource;
import t3.utils.export.sources.SourceResolver;
import t3.utils.gui.wizard.WizardPage;
import t3.utils.opentree.DataSourceNode;

public class ConnectionTreePage extends WizardPage
{
	private ExportModel wizard;
	/**
	 * Null means no preset format, so any number of items may be selected and no format filter
	 * applies.
	 */
	private ExportFormat format = null;
	private ConnectionTreePanel treeView;

	public ConnectionTreePage(ExportModel wizard, ExportFormat format)
	{
		super("conn_tree_selection_page");
		setTitle("Choose connection tree items to export");
		setDescription("Select any items from the connection tree that you would like to export");
		this.wizard = wizard;
		this.format = format;
	}

	public ConnectionTreePage(ExportModel wizard)
	{
		this(wizard, null);
	}

	@Override
	public void createPageContent(Composite parent)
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

		// The callback casts each selection event to IStructuredSelection and routes it to
		// onSelectionChanged, which rewrites the model on every change.
		treeView = new ConnectionTreePanel(container, true,
				6, s -> onSelectionChanged((IStructuredSelection) s),
				wizard.connectionManager);
	}

	@Override
	public boolean isPageComplete()
	{
		// If SourceResolver resolves none of the selected nodes, the list stays empty and the page
		// stays incomplete.
		return !wizard.selectedSources.isEmpty() && isCurrentPage();
	}

	@Override
	public void refresh()
	{
		treeView.onShow();
	}

	@Override
	public void dispose()
	{
		super.dispose();
		treeView.dispose();
	}

	private void onSelectionChanged(IStructuredSelection selection)
	{
		// Clearing first keeps the model in step with the current selection only, so a deselection
		// leaves it empty.
		wizard.selectedSources.clear();

		if (format != null)
		{
			// with a preset format, only a single selected item is accepted
			if (selection.size() == 1)
			{
				Object obj = selection.iterator().next();
				// A null result adds nothing and leaves selectedNode as it was.
				ScriptSourceFactory exportSource = SourceResolver.resolve(obj);
				if (exportSource != null)
				{
					// JSON takes any resolved source. MONGODUMP takes only database, server or
					// query-target sources. CSV, SQL and COLLECTION take only query targets or
					// collection sources.
					switch (format)
					{
						case JSON:
							wizard.selectedSources.add(exportSource);
							break;
						case MONGODUMP:
						{
							if (exportSource instanceof DatabaseSource ||
									exportSource instanceof ServerSource ||
									exportSource instanceof ExportQueryTarget)
							{
								wizard.selectedSources.add(exportSource);
							}
							break;
						}
						case CSV:
						case SQL:
						case COLLECTION:
							if (exportSource instanceof ExportQueryTarget || exportSource instanceof CollectionSource)
							{
								wizard.selectedSources.add(exportSource);
							}
					}
					// Set whenever the object resolved, even when the format filter above added
					// nothing. The object is read as a DataSourceNode to reach its connection
					// node.
					wizard.selectedNode = ((DataSourceNode)obj).getConnectionNode();
				}
			}
		}
		else
		{
			// Items that are not DataSourceNode instances, or that resolve to null, are skipped.
			for (Object selectedItem : selection.toList())
			{
				if (selectedItem instanceof DataSourceNode)
				{
					ScriptSourceFactory exportSource = SourceResolver.resolve(selectedItem);
					if (exportSource != null)
					{
						wizard.selectedSources.add(exportSource);
					}
				}
			}
			// For example, two selected collections give false. One source gives true only if it
			// reports supportsSingleSource. Only this branch updates the flag.
			wizard.singleSource = (wizard.selectedSources.size() == 1) &&
					wizard.selectedSources.get(0).supportsSingleSource();
		}
		// The wizard buttons are refreshed because isPageComplete reads selectedSources.
		getWizard().getContainer().updateButtons();
	}
}
