/*
 * Builds a sidebar panel with a toolbar and a resource tree. When the team-sharing flag is on, the
 * toolbar gets a button that opens a modal wizard for creating a shared folder. Refresh and help
 * buttons are added whatever the flags are. The tree view is created only when both the
 * team-sharing and bookmark-manager flags are enabled, and its theming is queued on the display.
 * Refreshing marks the shared folder cache outdated and then asks it for shared folders again.
 */
package t3.eldanex.gui.resources;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolItem;

import app.eldanex.gui.AppWindow;
import t3.h.cache.FolderCache;
import app.sharing.access.NewSharedFolderWizard;
import app.resourcetree.ResourceTreeView;
import t3.utils.FeatureFlags;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.dialogs.popups.PopupType;
import t3.utils.gui.dialogs.popups.PopupNotifier;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.ThemeColors;
import t3.utils.gui.layout.Placement;
import t3.utils.gui.wizards.ModalWizard;

public class MyResourcesPane extends SidebarPanel {

	/**
	 * Assigned only in initContent, and only when both TEAM_SHARING and BOOKMARK_MANAGER_TAB are
	 * enabled, so it can stay null.
	 */
	private ResourceTreeView sharedFolderView;

	public MyResourcesPane(Composite parent, int style, AppWindow appWindow) {
		super(parent, style, appWindow);
	}

	@Override
	public String getTitle() {
		return "My resources";
	}

	@Override
	public void addToolItems() {

		// The flag is checked each time tool items are added. The toolbar therefore reads add,
		// refresh, help with team sharing on, and just refresh, help with it off.
		if (FeatureFlags.TEAM_SHARING.isEnabled()) {
			// Add a new shared folder
			ToolItem addItem = new ToolItem(toolBar, SWT.PUSH);
			addItem.setToolTipText("Add a new shared folder");
			addItem.setImage(IconLoader.load(IconName.Add));

			addItem.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Shared folder wizard that starts on the folder page
					NewSharedFolderWizard wizard = new NewSharedFolderWizard() {
						@Override
						public IWizardPage getStartingPage() {
							return getFolderPage();
						}
					};
					// The dialog is parented to the main window's shell and sized to 580 by 476
					// before it is opened.
					ModalWizard wizardDialog = new ModalWizard(AppWindow.getInstance().getShell(), wizard, Placement.LEFT,
						false, false, true);
					wizardDialog.setSize(580, 476);
					int buttonResult = wizardDialog.open();
					// Only an OK_ID result from open shows the success popup; any other result,
					// such as cancelling, shows nothing.
					if (buttonResult == IDialogConstants.OK_ID) {
						// The folder name is read back from the wizard's folder page after the
						// dialog has closed, so that page must still hold the entered value at
						// this point.
						String folderName = wizard.getFolderPage().getFolderName();
						PopupNotifier.INSTANCE.show(AppWindow.getInstance().getShell(), PopupType.SUCCESS,
							"You have successfully created the shared folder " + folderName + ".");
					}
				}
			});
		}

		// Refresh the pane

		ToolItem refreshItem = new ToolItem(toolBar, SWT.PUSH);
		refreshItem.setToolTipText("Refresh the My Resources pane");
		refreshItem.setImage(IconLoader.load(IconName.Refresh));

		refreshItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Marking the cache outdated first stops the following getSharedFolders call from
				// returning the stored list unchanged; the value it returns is not used here.
				FolderCache.INSTANCE.setCacheOutdated();
				FolderCache.INSTANCE.getSharedFolders();
			}
		});

		ToolItem helpItem = new ToolItem(toolBar, SWT.PUSH);
		helpItem.setToolTipText("New to Team Sharing? Click here to view the tutorial.");
		helpItem.setImage(IconLoader.load(IconName.Info));

		helpItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The help button shows only an informational dialog with fixed text.
				MessageDialogs.showInfo(AppWindow.getInstance().getShell(), "Tutorial",
					"This would open the tutorial tab.");
			}
		});
	}

	@Override
	public void initContent() {
		if (FeatureFlags.TEAM_SHARING.isEnabled()) {
			if (FeatureFlags.BOOKMARK_MANAGER_TAB.isEnabled()) {
				sharedFolderView = new ResourceTreeView(appWindow, getContent());
				// Queued with asyncExec so it runs later on the UI thread, after the tree view
				// exists. The header, content and toolbar get ThemeColors.backgroundColor(). The
				// tree gets the theme's primary-background, falling back to the system widget
				// background colour.
				sharedFolderView.getDisplay().asyncExec(() -> {
					WidgetUtils.applyTheme(header, ThemeColors.backgroundColor());
					WidgetUtils.applyTheme(getContent(), ThemeColors.backgroundColor());
					WidgetUtils.applyTheme(toolBar, ThemeColors.backgroundColor());
					Color background = Theme.getColor("primary-background", Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
					WidgetUtils.applyTheme(sharedFolderView, background);
				});
				// Fills and grabs in both directions so the tree takes the whole content area.
				sharedFolderView.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());
			}
		}
	}

}
