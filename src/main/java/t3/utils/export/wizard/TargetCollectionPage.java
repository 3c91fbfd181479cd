/*
 * Builds the wizard page where the user picks a target collection from a connection tree. Each
 * tree selection clears exportModel.targetCollection, then makes a TargetCollectionDescriptor for
 * each writable DataSourceNode/NamedItem in the selection, rejecting with an error message one
 * that equals the single query source. The page is complete only while it is the current page, a
 * target is set and, for a single ExportQueryTarget source, the target does not match that source.
 * It reads exportModel.selectedSources, which must already be set when a target is chosen, because
 * size() is called on it.
 */
package t3.utils.export.wizard;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.export.query.ExportQueryTarget;
import t3.utils.export.target.TargetCollectionDescriptor;
import t3.utils.export.gui.wizard.ExportModel;
import t3.utils.export.gui.wizard.ExportSummaryWizard;
import app.eldanex.gui.ConnectionTreePanel;
import t3.utils.gui.wizard.WizardPage;
import t3.utils.opentree.DataSourceNode;
import t3.utils.opentree.NamedItem;

/**
 * Allows user to select the target collection for the export job
 *
 */
public class TargetCollectionPage extends WizardPage
{
	private ExportModel exportModel;
	private ConnectionTreePanel targetTree;

	public TargetCollectionPage(ExportModel exportModel)
	{
		super("Target collection selection");
		setTitle("Choose target collection");
		setDescription("");
		this.exportModel = exportModel;
	}

	@Override
	protected void createPageContent(Composite parent)
	{
		getShell().setLayout(LayoutBuilder.create().margins(0, 0).build());
		parent.setLayout(LayoutBuilder.create().margins(0, 0).build());
		setHeader(parent, getTitle(), getDescription());
		
		final Composite page = new Composite(parent, SWT.NONE);
		page.setLayout(LayoutBuilder.create().margins(15, 15, 0, 6).spacing(-1, 5).build());
		page.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
		
		createTargetTree(page);
		createFooter(page);
	}
	
	private void createTargetTree(final Composite parent)
	{
		final Composite treeComposite = new Composite(parent, SWT.NONE);
		treeComposite.setLayout(LayoutBuilder.create().margins(0,0).margins(0,0,0,0).build());
		treeComposite.setLayoutData(LayoutDataBuilder.swtDefaults().grab(true, true).align(SWT.FILL,SWT.FILL).build());
		
		// Tree selections arrive through this callback, which casts them to IStructuredSelection
		// before handling.
		targetTree = new ConnectionTreePanel(treeComposite,
				false, 12, s -> onTargetSelected((IStructuredSelection) s), null);
	}
	
	private void onTargetSelected(IStructuredSelection sel)
	{
		// user made a target collection selection
		
		// clear any previous error message
		if (hasErrorMessage())
		{
			clearErrorMessage();
		}
		
		// The tree's expanded paths and the raw selection are stored in the model along with the
		// target.
		exportModel.targetExpandedPaths = targetTree.getTreeViewer().getExpandedTreePaths();
		exportModel.targetSelectedPaths = sel;
		// Reset first so a selection with no usable collection leaves no target and the page
		// incomplete.
		exportModel.targetCollection = null;
		
		// With several items selected, the last valid one becomes the target; a later rejected
		// item shows the error but does not clear an earlier valid target.
		for (Object item : sel.toList())
		{
			if (item instanceof DataSourceNode &&
					item instanceof NamedItem)
			{
				final NamedItem named = (NamedItem)item;
				// Read-only items are skipped with no message.
				if (!named.isReadOnly())
				{
					// source and target can't be the same collection
					if (isSourceCollection(named))
					{
						showErrorMessage("The target collection cannot be the same as the source collection");
					}
					else
					{
						exportModel.targetCollection = new TargetCollectionDescriptor(
								named.getConnectionNode().getConnection(),
								named.getDatabaseName(),
								named.getName()
								);
					}
				}
			}
		}
		// Makes the wizard call isPageComplete again with the new target.
		getWizard().getContainer().updateButtons();
	}

	@Override
	public boolean isPageComplete()
	{	
		// Returns false whenever another page is current, even if a target was picked earlier.
		if (equals(getWizard().getContainer().getCurrentPage()) &&
				exportModel.targetCollection != null)
		{
			if (exportModel.selectedSources.size() == 1 &&
					exportModel.selectedSources.get(0) instanceof ExportQueryTarget)
			{
				// A second guard against exporting into the source, using the descriptor's own
				// matches check.
				return !exportModel.targetCollection
					.matches((ExportQueryTarget)exportModel.selectedSources.get(0));
			}
			return true;
		}
		return false;
	}

	@Override
	public void refresh()
	{
		// Reload the target tree
		targetTree.onShow();
		// Show the wizard's source hint as the page description
		final StyledString hint = ((ExportSummaryWizard)getWizard()).getSourceHint();
		// The description gets the plain text of the hint, while setHint gets the styled version.
		setDescription(hint.toString());
		super.setHint(hint);
	}
	
	@Override
	public void dispose()
	{
		super.dispose();
		targetTree.dispose();
	}
	
	/**
	 * @return true if the candidate target is same as source collection
	 */
	public boolean isSourceCollection(NamedItem targetCandidate)
	{
		// Only a single ExportQueryTarget source is compared; with any other source or more than
		// one, this returns false. A match needs equal connection id, database name and collection
		// name.
		if (exportModel.selectedSources.size() == 1 &&
				exportModel.selectedSources.get(0) instanceof ExportQueryTarget)
		{
			ExportQueryTarget target = (ExportQueryTarget) exportModel.selectedSources.get(0);
			return target.getConnectionId().equals(targetCandidate.getConnection().getId()) &&
					target.getDatabaseName().equals(targetCandidate.getDatabaseName()) &&
					target.getCollectionName().equals(targetCandidate.getName());
		}
		return false;
	}
}
