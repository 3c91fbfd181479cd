package t3.utils.export.wizard;

import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import app.schedule.SavedItem;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.export.dialog.LoadTaskPanel;
import t3.utils.gui.wizard.WizardPage;

/**
 * The page that lets users choose a saved item to load.
 */
public class LoadPage extends WizardPage
{
	/**
	 * Used both for the page prompt and as the list shown by LoadTaskPanel.
	 */
	private Set items;
	private SavedItem selectedItem;
	private Runnable onLoaded;

	public LoadPage(Set items, Runnable onLoaded)
	{
    	super("load_page");
    	setTitle(LoadTaskPanel.getTitle());
		setDescription(LoadTaskPanel.getPrompt(items));
		this.items = items;
		this.onLoaded = onLoaded;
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
				.grab(true, true).build());

		// onLoad receives selection changes, while onLoaded is passed straight through to the
		// panel.
		new LoadTaskPanel(container, l -> onLoad((List<SavedItem>) l), onLoaded, items);
        setControl(parent);
    }

    /**
     * Keeps the selected item only when exactly one item is selected.
     * @param items
     */
    private void onLoad(List<SavedItem> items)
    {
		if (items.size() != 1)
		{
			selectedItem = null;
		}
		else
		{
			selectedItem = items.get(0);
		}
    	// The wizard re-checks its buttons after every selection change, including a cleared one.
    	getWizard().getContainer().updateButtons();
    }

    /**
     * Return the SavedItem to load
     */
    public SavedItem getSelectedItem()
    {
    	// Null unless exactly one item is currently selected.
    	return selectedItem;
    }
}
