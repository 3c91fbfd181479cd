/*
 * Builds a wizard page with a title, an instruction line and a tab folder of four tabs. Each tab
 * holds one ShareTreeComposite bound to a ResourceType: MongoDB connections, SQL connections,
 * tasks and bookmarks. createPageContent passes each tab builder as a callback to
 * WidgetUtils.createContent, and that builder stores its tree in a field as a side effect.
 * getSelectedResources later reads those fields, so it returns data only after the page content
 * has been built and while the trees are alive. The page always reports that it cannot flip to a
 * next page.
 */
package app.sharing.wizard;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import app.eldanex.gui.AppWindow;
import app.sharing.ResourceType;
import app.sharing.access.ShareTreeComposite;
import t3.utils.docking.BaseTabFolder;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.FontKey;
import t3.utils.gui.FontUtils;
import t3.utils.gui.wizard.WizardPage;

public class ResourceSelectionPage extends WizardPage {

    private BaseTabFolder resourceTabs;
    private Composite connectionsTab;
    private Composite sqlConnectionsTab;
    private Composite tasksTab;
    private Composite bookmarksTab;
    /**
     * The four tree fields are assigned only by the tab builders run from createPageContent, so
     * they stay null until the page content is built.
     */
    private ShareTreeComposite mongoConnections;
    private ShareTreeComposite sqlConnections;
    private ShareTreeComposite tasks;
    private ShareTreeComposite bookmarks;

    /**
     * Class constructor.
     */
    protected ResourceSelectionPage() {
        super("");
    }

    /**
     * Builds the page contents.
     * 
     * @param parent parent composite.
     */
    @Override
    protected void createPageContent(Composite parent) {

        // A zero-margin container that grabs space in both directions, so the tab folder added
        // last can fill whatever height the two labels leave.
        Composite container = new Composite(parent, SWT.BEGINNING);
        container.setLayout(LayoutBuilder.create().margins(0, 0).build());
        container.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());

        Label title = new Label(container, SWT.NULL);
        title.setFont(FontUtils.getFont(FontKey.DIALOG_TITLE_MAIN_FONT, WidgetUtils.getDisplay()));
        title.setText("Copy resources to the shared folder");
        title.setLayoutData(LayoutDataBuilder.swtDefaults().grab(true, false).build());

        Label instruction = new Label(container, SWT.NULL);
        instruction.setText("Select the resources to be copied to the shared folder.");
        instruction.setLayoutData(LayoutDataBuilder.swtDefaults().grab(true, false).build());

        // Only the tab folder grabs vertical space; the labels grab horizontally only, so they
        // keep their natural height above it.
        resourceTabs = new BaseTabFolder(container, true);
        resourceTabs.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());

        // WidgetUtils.createContent receives the tab folder and a builder method reference, and
        // the builder returns the tab's container. Tabs are added in call order, which matches the
        // key order used in getSelectedResources.
        connectionsTab = WidgetUtils.createContent(resourceTabs, this::createConnectionsTab);
        resourceTabs.addTab("Connections", connectionsTab);

        sqlConnectionsTab = WidgetUtils.createContent(resourceTabs, this::createSqlConnectionsTab);
        resourceTabs.addTab("SQL Connections", sqlConnectionsTab);

        tasksTab = WidgetUtils.createContent(resourceTabs, this::createTasksTab);
        resourceTabs.addTab("Tasks", tasksTab);

        bookmarksTab = WidgetUtils.createContent(resourceTabs, this::createBookmarksTab);
        resourceTabs.addTab("Bookmarks", bookmarksTab);
    }

    /**
     * Creates the tab container for the wizard.
     * 
     * @param parent parent composite
     * @return container created
     */
    private Composite createTabContainer(Composite parent) {

        // Shared by all four tab builders, so every tree sits in a container that grabs all
        // available space in its tab.
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(LayoutBuilder.create().build());
        container.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());

        return container;
    }

    /**
     * Creates the MongoDb Connections tab.
     * 
     * @param parent parent composite
     * 
     * @return container.
     */
    private Composite createConnectionsTab(Composite parent) {

        Composite container = createTabContainer(parent);

        // The ResourceType passed here is the same key that getSelectedResources uses for this
        // tree's checked items; keep the two in step when adding a tab.
        mongoConnections = new ShareTreeComposite(AppWindow.getInstance(), container, ResourceType.MONGODB_CONNECTION);
        mongoConnections.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());

        return container;
    }

    /**
     * Creates the SQL connections tab.
     * 
     * @param parent parent composite
     * 
     * @return container.
     */
    private Composite createSqlConnectionsTab(Composite parent) {

        Composite container = createTabContainer(parent);

        sqlConnections = new ShareTreeComposite(AppWindow.getInstance(), container, ResourceType.SQL_CONNECTION);
        sqlConnections.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());

        return container;
    }

    /**
     * Creates the Tasks tab.
     * 
     * @param parent parent composite
     * 
     * @return container.
     */
    private Composite createTasksTab(Composite parent) {

        Composite container = createTabContainer(parent);

        tasks = new ShareTreeComposite(AppWindow.getInstance(), container, ResourceType.TASK);
        tasks.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());

        return container;
    }

    /**
     * Creates the Bookmarks tab.
     * 
     * @param parent parent composite
     * 
     * @return container.
     */
    private Composite createBookmarksTab(Composite parent) {

        Composite container = createTabContainer(parent);

        bookmarks = new ShareTreeComposite(AppWindow.getInstance(), container, ResourceType.BOOKMARK);
        bookmarks.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());

        return container;
    }

    /**
     * Returning false means this page never allows moving forward to a further page.
     */
    @Override
    public boolean canFlipToNextPage() {
        return false;
    }

    /**
     * Adds no rule of its own and defers completely to WizardPage.
     */
    @Override
    public boolean isComplete() {
        return super.isComplete();
    }

    /**
     * Gets the resources selected on each tab.
     * 
     * @return map selected resources.
     */
    public Map getSelectedResources() {

        // LinkedHashMap keeps insertion order, so iteration yields MongoDB connections, SQL
        // connections, tasks and bookmarks, skipping any that are absent.
        Map resources = new LinkedHashMap();

        // A disposed tree is left out, so its key is missing rather than mapped to an empty value.
        // For example, if only the bookmarks tree is disposed, the map has three entries.
        if (!WidgetUtils.isDisposed(mongoConnections)) {
            resources.put(ResourceType.MONGODB_CONNECTION, mongoConnections.getCheckedItems());
        }
        if (!WidgetUtils.isDisposed(sqlConnections)) {
            resources.put(ResourceType.SQL_CONNECTION, sqlConnections.getCheckedItems());
        }
        if (!WidgetUtils.isDisposed(tasks)) {
            resources.put(ResourceType.TASK, tasks.getCheckedItems());
        }
        if (!WidgetUtils.isDisposed(bookmarks)) {
            resources.put(ResourceType.BOOKMARK, bookmarks.getCheckedItems());
        }

        return resources;
    }
}
