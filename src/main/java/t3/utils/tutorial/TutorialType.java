/*
 * Lists the available tutorials and ties each one to its tab label, its hidden setting and the
 * content it builds. getInAppTutorial skips a tutorial the user has hidden. Otherwise
 * createInAppTutorialTab reuses a tab with the same label anywhere in the window, or adds one to
 * the given folder. It builds the TutorialTab through one of the private create methods when the
 * tab has no live control, labels it, pushes its content with onCreated and activates it later on
 * the UI thread. getTutorialTabControl rebuilds a tab from its label alone, and
 * saveTutorialDontShowAgain writes the user's choice back when the tab is disposed.
 */
package t3.utils.tutorial;

import static t3.utils.tutorial.TutorialTab.builder;
import static t3.utils.tutorial.TutorialTab.step;

import org.eclipse.swt.widgets.Composite;

import app.eldanex.gui.AppWindow;
import t3.utils.docking.WidgetUtils;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.ao.tabs.DockTabFolder;
import t3.utils.settings.AppSettings;

/**
 * Tutorials shown in a tab when particular features are opened.
 */
public enum TutorialType {
    AGGREGATION("Aggregation tutorial"),
    DATA_MASKING("Data Masking tutorial"),
    MIGRATION_TO_SQL("Migration to SQL tutorial"),
    MIGRATION_FROM_SQL("Migration from SQL tutorial"),
    RESCHEMA("Reschema tutorial");

    /**
     * Tab label for this tutorial. findTab and getTutorialTabControl both match on it, so it must
     * stay unique per constant and unchanged for a saved tab to be recognised.
     */
    final String type;

    TutorialType(String type) {
        this.type = type;
    }

    /**
     * Maps a tab's text back to its tutorial by comparing it with each label in turn; e.g. a tab
     * titled "Reschema tutorial" yields a new reschema tab, and unknown text returns null. The new
     * control is neither attached to the tab nor filled with onCreated here.
     */
    public static TutorialTab getTutorialTabControl(DTabItem tabItem) {
        String tabItemText = tabItem.getText();
        if (AGGREGATION.type.equals(tabItemText)) {
            return AGGREGATION.createAggregationTutorialTab(tabItem);
        }

        if (DATA_MASKING.type.equals(tabItemText)) {
            return DATA_MASKING.createDataMaskingTutorialTab(tabItem);
        }

        if (MIGRATION_TO_SQL.type.equals(tabItemText)) {
            return MIGRATION_TO_SQL.createMigrationToSqlTutorialTab(tabItem);
        }

        if (MIGRATION_FROM_SQL.type.equals(tabItemText)) {
            return MIGRATION_FROM_SQL.createMigrationFromSqlTutorialTab(tabItem);
        }

        if (RESCHEMA.type.equals(tabItemText)) {
            return RESCHEMA.createReschemaTutorialTab(tabItem);
        }

        return null;
    }

    /**
     * Entry point when a feature opens: it reads this constant's hidden flag from the application
     * settings and stops if the flag is set.
     */
    public void getInAppTutorial(DockTabFolder tabFolder) {
        // A switch expression over all constants, so adding a constant fails compilation here
        // until a case is added; the same holds in createInAppTutorialTab.
        final boolean skip = switch (this) {
            case AGGREGATION -> AppSettings.getInstance().isAggregationTutorialHidden();
            case DATA_MASKING -> AppSettings.getInstance().isDataMaskingTutorialHidden();
            case MIGRATION_TO_SQL -> AppSettings.getInstance().isMigrationToSqlTutorialHidden();
            case MIGRATION_FROM_SQL -> AppSettings.getInstance().isMigrationFromSqlTutorialHidden();
            case RESCHEMA -> AppSettings.getInstance().isReschemaTutorialHidden();
        };
        if (skip) {
            return;
        }

        createInAppTutorialTab(tabFolder);
    }

    /**
     * Can be called directly to show the tutorial regardless of the hidden setting.
     */
    public void createInAppTutorialTab(DockTabFolder tabFolder) {
        DTabItem tabItem = getTabItem(tabFolder);
        // A live tab keeps its existing control and content; only a tab without a live control
        // gets a new TutorialTab.
        if (WidgetUtils.isDisposed(tabItem.getTabControl())) {
            TutorialTab control = switch (this) {
                case AGGREGATION -> createAggregationTutorialTab(tabItem);
                case DATA_MASKING -> createDataMaskingTutorialTab(tabItem);
                case MIGRATION_TO_SQL -> createMigrationToSqlTutorialTab(tabItem);
                case MIGRATION_FROM_SQL -> createMigrationFromSqlTutorialTab(tabItem);
                case RESCHEMA -> createReschemaTutorialTab(tabItem);
            };
            tabItem.setControl(control);
            // The text is set to the type label so that later findTab and restore calls can
            // recognise this tab.
            tabItem.setText(type);
            // Comes after setControl and setText; it queues the content script, which is evaluated
            // only once the page text is present.
            control.onCreated();
        }
        // Activation and selection dispatch are deferred to a later UI-thread turn, after the
        // control and text are in place.
        WidgetUtils.asyncExec(() -> {
            tabItem.activate();
            AppWindow.getInstance().dispatchSelection(tabItem.getTabFolder().getOwner());
        });
    }

    /**
     * Looks in the whole window first, so a tutorial already open in another folder is reused
     * rather than duplicated. A new tab goes to the owner of the given folder and gets a close
     * button.
     */
    private DTabItem getTabItem(DockTabFolder tabFolder) {
        DTabItem tabItem = findTab();
        if (tabItem == null) {
            tabItem = tabFolder.getOwner().addTab(tabFolder, false);
            tabItem.setShowClose(true);
        }
        return tabItem;
    }

    public void dispose() {
        // Called from TutorialTab.close; disposes the first tab in the window whose control and
        // label match this type.
        findTab().dispose();
    }

    public DTabItem findTab() {
        // A tab matches only if its control is a TutorialTab and its text equals this label, so a
        // plain tab with the same text is ignored.
        return AppWindow.getInstance().findFirstTab(tabItem -> tabItem.getTabControl() instanceof TutorialTab control && type.equals(tabItem.getText()));
    }

    public void saveTutorialDontShowAgain(boolean dontShowAgain) {
        // A switch statement, which the compiler does not require to cover every constant, so a
        // new constant needs a case added by hand or its choice is not saved.
        switch (this) {
            case AGGREGATION -> AppSettings.getInstance().setAggregationTutorialHidden(dontShowAgain);
            case DATA_MASKING -> AppSettings.getInstance().setDataMaskingTutorialHidden(dontShowAgain);
            case MIGRATION_TO_SQL -> AppSettings.getInstance().setMigrationToSqlTutorialHidden(dontShowAgain);
            case MIGRATION_FROM_SQL -> AppSettings.getInstance().setMigrationFromSqlTutorialHidden(dontShowAgain);
            case RESCHEMA -> AppSettings.getInstance().setReschemaTutorialHidden(dontShowAgain);
        }
    }

    /**
     * The title here is the page heading, distinct from the tab label in type; the empty video URL
     * becomes updateTutorialVideo(); in the page script.
     */
    private TutorialTab createAggregationTutorialTab(DTabItem tabItem) {
        Composite parent = tabItem.getTabFolder();

        // Step texts may hold HTML links. A click reaches TutorialLocationListener, which hands
        // http and https targets to the system handler except where it lets them load in place.
        return builder(parent, AGGREGATION, "Aggregation Editor")
                .setSubtitle("Combine data in a processing pipeline to extract insight:")
                .setVideoUrl("")
                .setSteps(step("Select a source collection:", "Choose a collection in the Connection Tree and open Aggregate either from the toolbar or by right-clicking" +
                                " for Open Aggregation Editor. Acme Desk will open a new Aggregation Editor with an empty pipeline. You can now <a href=\"https://acme-desk.example/knowledge-base/articles/build-mongodb-aggregation-queries/?utm_source=aggregation&utm_medium=tutorial&utm_campaign=inapp\">build a MongoDB aggregation query</a>."),
                        step("Add a pipeline stage:", "Click on the + to add a stage to the pipeline. Select the stage operator on the drop down menu. The editor below will change to a template of an appropriate stage configuration." +
                                " Complete the configuration as needed. For example, for a $match operator, enter \"{ fieldname: value }\" to match a particular value." +
                                " Read more about operator configuration in <a href=\"https://acme-desk.example/knowledge-base/articles/mongodb-aggregation-operators-stages/?utm_source=aggregation-editor&utm_medium=link&utm_campaign=inapp&utm_content=operator-quick-reference\">Supported MongoDB Aggregation Operators and Stages</a>."),
                        step("Compare input and output to the stage:", "Using the two views below the stage editor, you can view the incoming records to the stage in \"Stage Input\" and the result of applying the stage to them in \"Stage Output\"." +
                                " If you change the stage configuration, you will be prompted to refresh these views."),
                        step("Continue adding stages:", "Once you are happy with a pipeline stage, repeat the process by clicking on the +. The stage will be added to the end of the pipeline." +
                                " You can also clone existing stages and rearrange the stages order in the pipeline."),
                        step("Use the resulting aggregation:", "When you have aggregated your data as needed, you can generate Query Code, use Visual Explain to check the aggregation’s performance, and save the aggregation to disk for later use. " +
                                "Aggregations, on their own, can write new collections and update data.  They can also be used as a source query for Exporting and, in turn, be scheduled as part of a task.")
                )
                .setOrigin("aggregate").build();
    }

    /**
     * Builder setters only store values, so calling setSteps before setSubtitle and setVideoUrl,
     * as here, gives the same tab as any other order.
     */
    private TutorialTab createDataMaskingTutorialTab(DTabItem tabItem) {
        Composite parent = tabItem.getTabFolder();

        return builder(parent, DATA_MASKING, "Data Masking")
                .setSteps(
                        step("Select a source collection:", "Choose a collection in the Connection Tree and open Data Masking either from the toolbar or by right-click. Acme Desk will automatically create its corresponding data masking unit in the Overview tab." +
                                " If no connections are active when Data Masking is triggered, click on \"Select source connection\" in the Overview tab."),
                        step("Add more data masking units:", "Each data masking unit corresponds to a collection to be obfuscated. Click on the Overview tab to view any automatically-created units from Step 1." +
                                " To add more units, click on \"Add unit\" or drag and drop collections from the Connection Tree. Each unit will open in a separate Data Masking Unit tab."),
                        step("Apply a data masking method to each field:", "Open a Data Masking unit, right-click on a field, and choose Edit Mask – or click on the button in the toolbar – to <a href=\"https://acme-desk.example/knowledge-base/articles/mongodb-data-masking-tool/?utm_source=data-masking&utm_medium=tutorial&utm_campaign=inapp#apply-data-masking-techniques-to-fields\">apply a data masking technique to that field</a>. " +
                                "Repeat as needed until you have masked the entire collection."),
                        step("Choose a target collection or overwrite the source:", "By default, the masked copy will be saved as a new target collection named \"«source_collection_name»_masked\"." +
                                " You can also select a different target collection or choose to overwrite the source collection."),
                        step("Preview masked documents:", "The JSON Preview tab dynamically updates as you make changes." +
                                " Double-check that your documents look correct and make adjustments as needed."),
                        step("Run Data Masking – or save it as a task for future reuse:", "Click on \"Run all units\" to run all units or on \"Run enabled units\" to run the enabled units in the Overview tab." +
                                " Alternatively, save the data masking job as a task that you can later run on-demand or schedule.")
                )
                .setOrigin("dataMasking")
                .setSubtitle("Protect sensitive data by masking collections in just a few steps:")
                .setVideoUrl("")
                .build();
    }

    /**
     * Shares the origin sqlMigration with the migration-from-SQL tutorial, so the page receives
     * the same setTutorialOrigin value for both directions.
     */
    private TutorialTab createMigrationToSqlTutorialTab(DTabItem tabItem) {
        Composite parent = tabItem.getTabFolder();

        // Curly quotes and the typographic apostrophe in these texts are different characters from
        // the single quote that delimits the script strings, so they need no entity.
        return builder(parent, MIGRATION_TO_SQL, "Migrate from MongoDB to SQL")
            .setSubtitle("Export MongoDB collections to SQL tables or files in just a few steps:")
            .setVideoUrl("")
            .setSteps(
                step("Choose your MongoDB migration source and SQL target destination:",
                    "Select a MongoDB source connection and your SQL target server or folder."),
                step("Add one or more export units:",
                    "Click on \"Add export units\" and choose as many as you need. Each export unit corresponds to a MongoDB collection or view to be exported to SQL."),
                step("Map MongoDB fields to SQL columns:",
                    "Select an export unit and click on “Mappings” – or double-click on any unit – to <a href=\"https://acme-desk.example/knowledge-base/articles/mongodb-to-sql-migration/?utm_source=mongodb-to-sql-migration&utm_medium=tutorial&utm_campaign=inapp#mappings\">configure how documents should be mapped to SQL tables</a> before exporting."),
                step("Preview SQL tables and statements:",
                    "Click on the SQL Table Preview or SQL Statement Preview tabs to double-check that your migration looks correct and make mapping adjustments as needed."),
                step("Run your migration – or save it as a task for future reuse:",
                    "Run selected export units or the entire migration. Alternatively, save the migration as a task that you can later run on-demand or schedule.")
            )
            .setOrigin("sqlMigration").build();
    }

    /**
     * Built the same way as the migration-to-SQL tutorial but with its own type, title and steps.
     * Its steps carry inline HTML such as <br> and <i>, which reaches the page script unchanged.
     */
    private TutorialTab createMigrationFromSqlTutorialTab(DTabItem tabItem) {
        Composite parent = tabItem.getTabFolder();

        return builder(parent, MIGRATION_FROM_SQL, "Migrate from SQL to MongoDB")
            .setSubtitle("Import SQL tables to MongoDB collections in just a few steps:")
            .setVideoUrl("")
            .setSteps(
                step("Choose your SQL migration source and MongoDB target destination:",
                    "Connect to your source SQL server and your target MongoDB connection."),
                step("Add one or more import units:",
                    "Click on \"Add import units\" and select as many as you need. Each import unit corresponds to a SQL table or a custom SQL query to be imported to a MongoDB collection.<br><i>Warning: The use of destructive statements at this step can " +
                    "lead to data loss</i>."),
                step("Map SQL columns to MongoDB fields:",
                    "Choose an import unit and click on \"Mappings\" – or double-click on any unit – to <a href=\"https://acme-desk.example/knowledge-base/articles/sql-to-mongodb-migration/?utm_source=sql-to-mongodb-migration&utm_medium=tutorial&utm_campaign=inapp#relationships-between-datasets\">configure how the source SQL columns " +
                    "should be mapped to MongoDB fields</a> before importing."),
                step("Preview MongoDB documents:",
                    "The JSON output preview panel updates as you make changes to mappings, so you can double-check your MongoDB document’s schema is correct before migration."),
                step("Run your migration – or save it as a task for future reuse:",
                    "Run selected export units or the entire migration. Alternatively, save the migration as a task that you can later run on-demand or schedule.")
            )
            .setOrigin("sqlMigration").build();
    }

    /**
     * Each step here becomes one of six objects in the updateSteps array built by
     * TutorialTab.appendSteps.
     */
    private TutorialTab createReschemaTutorialTab(DTabItem tabItem) {
        Composite parent = tabItem.getTabFolder();

        // The apostrophe is written as the HTML entity &#39; because the title and steps are
        // placed inside single-quoted script strings.
        return builder(parent, RESCHEMA, "Update your collection&#39;s schema")
            .setSubtitle("Move existing collections or views to a new schema in just a few steps:")
            .setVideoUrl("")
            .setSteps(
                step("Add a Reschema unit:",
                    "Each Reschema unit corresponds to a source collection whose schema you&#39;ll modify. Add as many units as you need. The easiest way is to drag and drop collections from the Connection Tree."),
                step("Select a scan method:",
                    "Choose Quick to scan the first 200 documents, Full to scan the entire collection, or Custom for granular control."),
                step("Configure the source collection:",
                    "Need documents from other collections? <a href=\"https://acme-desk.example/knowledge-base/articles/mongodb-schema/?utm_source=reschema&utm_medium=tutorial&utm_campaign=inapp#merge-collections\">Merge them with your chosen source collection</a> until you have all the raw source data you need."),
                step("Add a target collection:",
                    "The target collection is where you&#39;ll apply the new schema to. Choose an existing collection or create a new one directly from the toolbar."),
                step("Configure the new schema:",
                    "This is where the transformation happens. Select the fields to be included in the new schema. Add or remove fields, move them up or down, embed fields, flatten objects and arrays, change " +
                    "field types, or extract fields to a new collection. <a href=\"https://acme-desk.example/knowledge-base/articles/mongodb-schema/?utm_source=reschema&utm_medium=tutorial&utm_campaign=inapp\">Repeat as needed.</a> Changes should appear in the Preview tab below as you go."),
                step("Run Reschema:",
                    "Once ready, click on Run in the toolbar. Your target collection should be created or updated with the new schema.")
            )
            .setOrigin("reschema").build();
    }
}
