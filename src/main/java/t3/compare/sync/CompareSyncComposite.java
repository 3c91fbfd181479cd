/*
 * Builds a tab with a Source group and a Target group, each holding a connection combo and a
 * database combo. The source side also has a multi-select list of the source database's
 * collections, and the target side has the compare options. Choosing a connection opens it and
 * lists its databases, and choosing the source database refills the collection list. Compare
 * builds one ComparisonItem per selected collection, pairs it with the collection of the same name
 * in the target database, and passes the items to the ComparisonHandler. getState saves the ids,
 * database names and selected collections in a SyncState, which rebuilds the tab and replays those
 * selections in the same order.
 */
package t3.compare.sync;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import app.eldanex.gui.AppWindow;
import app.schedule.DataCompareSyncTask;
import app.utils.connman.Connection3;
import app.utils.connman.ConnectionConfig;
import t3.compare.engine.ComparisonHandler;
import t3.compare.engine.ComparisonResult;
import t3.compare.model.AnalysisService;
import t3.compare.model.ComparisonItem;
import t3.compare.model.FieldFilter;
import t3.compare.model.FieldScope;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.ao.tabs.TabContent;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.opentree.DataSourceNode;
import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;

/**
 * Data compare and sync: pick a source connection, database and collections, and the target
 * connection and database; each collection is compared with the target collection of the same
 * name, in a tab of its own. Opened for a saved task (which create is given as null here, see
 * DataCompareTab), it shows the task's pairs.
 */
public class CompareSyncComposite extends TabContent {

    /**
     * Receives the prepared items when Compare is pressed.
     */
    private final ComparisonHandler callback;
    /**
     * Connection configs read once at construction; each Side's connection combo lists them in
     * this order, so a combo index is also an index into this list.
     */
    private final List<ConnectionConfig> configs = new ArrayList<>();
    private final Side source;
    private final Side target;
    /**
     * Filled only from the source side's database; each selected name is used for both the source
     * and the target collection.
     */
    private final org.eclipse.swt.widgets.List collections;
    private final Button ignoreOrder;
    private final Text keyFields;
    private final Text excludedFields;

    /**
     * Preselects the source connection and, when a tree node is given, its database and
     * node.getName() in the collection list; initialize runs after that.
     */
    public static CompareSyncComposite create(Composite parent, DTabItem tabItem, DataCompareSyncTask task, ConnectionConfig sourceConfig,
            ComparisonHandler callback, DataSourceNode node) {
        CompareSyncComposite view = new CompareSyncComposite(parent, callback);
        if (sourceConfig != null) {
            view.select(view.source, sourceConfig.getId(), node == null ? null : node.getDatabaseName());
            if (node != null) {
                view.selectCollections(List.of(node.getName()));
            }
        }
        view.initialize();
        return view;
    }

    CompareSyncComposite(SyncState state, ParamMap params) {
        this((Composite) params.get("parent"), AppWindow.getInstance().createCallback());
        // Replayed in the order the collection list depends on: choosing the source database fills
        // the list, so it must happen before the collections are selected.
        scheduleRun(() -> {
            // A saved null id matches no config, which leaves that side unselected.
            select(source, id(state.get("source")), (String) state.get("sourceDatabase"));
            select(target, id(state.get("target")), (String) state.get("targetDatabase"));
            selectCollections((List<String>) state.get("collections"));
        });
    }

    protected CompareSyncComposite(Composite parent, ComparisonHandler callback) {
        super(parent, SWT.NONE);
        this.callback = callback;
        configs.addAll(AppWindow.getInstance().getController().getConnections().values());
        setTitle("Compare/Sync");
        setLayout(LayoutBuilder.create().columns(2).equalWidth(true).margins(10, 10).spacing(10, 10).build());
        source = new Side(this, "Source");
        target = new Side(this, "Target");
        Label label = new Label(source.group, SWT.NONE);
        label.setText("Collections to compare with the target collections of the same names:");
        label.setLayoutData(LayoutDataBuilder.create().span(2, 1).build());
        collections = new org.eclipse.swt.widgets.List(source.group, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
        collections.setLayoutData(LayoutDataBuilder.create().span(2, 1).grab(true, true).hint(SWT.DEFAULT, 200).build());

        Group options = new Group(target.group, SWT.NONE);
        options.setText("Options");
        options.setLayout(LayoutBuilder.create().columns(2).build());
        options.setLayoutData(LayoutDataBuilder.create().span(2, 1).grab(true, false).build());
        ignoreOrder = new Button(options, SWT.CHECK);
        ignoreOrder.setText("Ignore the order of fields");
        ignoreOrder.setSelection(true);
        ignoreOrder.setLayoutData(LayoutDataBuilder.create().span(2, 1).build());
        keyFields = addText(options, "Key fields (default _id):");
        excludedFields = addText(options, "Fields not compared:");
        Button compare = new Button(target.group, SWT.PUSH);
        compare.setText("Compare");
        compare.addListener(SWT.Selection, e -> runComparison());
    }

    private static Text addText(Composite parent, String label) {
        new Label(parent, SWT.NONE).setText(label);
        Text text = new Text(parent, SWT.BORDER);
        text.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        // fields later splits this text at commas.
        text.setMessage("comma-separated field paths");
        return text;
    }

    private static UUID id(Object text) {
        return text == null ? null : UUID.fromString((String) text);
    }

    /** Selects the connection of the id and opens it, then the database when given. */
    private void select(Side side, UUID id, String database) {
        // A programmatic select in SWT sends no Selection event, so connect and databaseChanged
        // are called directly to fill the dependent combo and list.
        for (int i = 0; i < configs.size(); i++) {
            if (configs.get(i).getId().equals(id)) {
                side.connection.select(i);
                side.connect();
                // A database name the connection does not offer is skipped, which leaves the
                // database combo unselected.
                if (database != null && side.database.indexOf(database) >= 0) {
                    side.database.select(side.database.indexOf(database));
                    side.databaseChanged();
                }
            }
        }
    }

    /**
     * Adds to the current selection; names missing from the list are ignored.
     */
    protected void selectCollections(List<String> names) {
        for (String name : names) {
            int index = collections.indexOf(name);
            if (index >= 0) {
                collections.select(index);
            }
        }
    }

    /** Shows the pairs of a saved comparison: the first pair's connections and databases and every source collection. */
    public void load(List<Connection3> sources, List<Connection3> targets, ComparisonResult result) {
        // An empty result leaves the current selections untouched.
        if (result.getItems().isEmpty()) {
            return;
        }
        ComparisonItem first = result.getItems().get(0);
        // The connections and databases come from the first pair only, while the collections of
        // every pair are selected.
        select(source, first.getLeft().getId(), first.getLeft().getDatabase());
        select(target, first.getRight().getId(), first.getRight().getDatabase());
        List<String> names = new ArrayList<>();
        result.getItems().forEach(item -> names.add(item.getLeft().getCollection()));
        selectCollections(names);
    }

    private void runComparison() {
        // Each check guards a value the items below read: each side's open connection, each side's
        // selected database text and the selected collection names.
        if (source.open == null || target.open == null || source.database.getSelectionIndex() < 0 || target.database.getSelectionIndex() < 0
                || collections.getSelectionCount() == 0) {
            MessageDialogs.showInfo(getShell(), "Compare", "Choose the source collections, and the target connection and database.");
            return;
        }
        List<ComparisonItem> items = new ArrayList<>();
        for (String name : collections.getSelection()) {
            // Each selected name is used on both sides, and "{}" as query and projection takes
            // every document with all its fields. Scope ALL_FIELDS with an empty included filter
            // means only the excluded paths are kept out of the status.
            items.add(new ComparisonItem(new AnalysisService(source.open.getConfig(), source.database.getText(), name, "{}", "{}"),
                    new AnalysisService(target.open.getConfig(), target.database.getText(), name, "{}", "{}"), ignoreOrder.getSelection(),
                    fields(keyFields), FieldScope.ALL_FIELDS, new FieldFilter(), fields(excludedFields)));
        }
        // Each side's single open connection goes to the handler together with the items and the
        // folder's owner.
        callback.runComparison(List.of(source.open), List.of(target.open), new ComparisonResult(items), getFolder().getOwner());
    }

    private static FieldFilter fields(Text text) {
        String value = text.getText().trim();
        // Commas with any spaces around them separate the paths, so "a , b.c" gives a and b.c;
        // blank text gives an empty filter, which means _id is the key or nothing is excluded.
        return value.isEmpty() ? new FieldFilter() : new FieldFilter(value.split("\\s*,\\s*"));
    }

    @Override
    public PropertyBag getState() {
        SyncState state = new SyncState();
        // Ids are saved as text, the form id() parses when the state is restored.
        state.put("source", source.open == null ? null : source.open.getId().toString());
        state.put("target", target.open == null ? null : target.open.getId().toString());
        // The combo text is empty when no database is chosen; on restore, select then finds no
        // matching database and selects none.
        state.put("sourceDatabase", source.database.getText());
        state.put("targetDatabase", target.database.getText());
        // Saved as a list so the restoring constructor can read it back with a List cast.
        state.put("collections", List.of(collections.getSelection()));
        return state;
    }

    /** One side of the comparison: its connection and database. */
    private class Side {
        final Group group;
        final Combo connection;
        final Combo database;
        /**
         * The opened connection, null until connect gets one; runComparison and getState both read
         * it.
         */
        Connection3 open;

        Side(Composite parent, String title) {
            group = new Group(parent, SWT.NONE);
            group.setText(title);
            group.setLayout(LayoutBuilder.create().columns(2).build());
            group.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
            new Label(group, SWT.NONE).setText("Connection:");
            connection = new Combo(group, SWT.READ_ONLY);
            connection.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
            // Listed in the same order as configs, which connect and select rely on.
            configs.forEach(config -> connection.add(config.getName()));
            connection.addListener(SWT.Selection, e -> connect());
            new Label(group, SWT.NONE).setText("Database:");
            database = new Combo(group, SWT.READ_ONLY);
            database.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
            database.addListener(SWT.Selection, e -> databaseChanged());
        }

        void connect() {
            // Reopening replaces the database list, while the collection list keeps its old items
            // until a source database is chosen.
            open = AppWindow.getInstance().getController().getConnection(configs.get(connection.getSelectionIndex()).getId(), true);
            database.removeAll();
            if (open != null) {
                open.getDatabaseNames(true).forEach(database::add);
            }
        }

        void databaseChanged() {
            // Only the source database decides the collection list; the target database is read
            // from its combo when Compare is pressed.
            if (this == source) {
                collections.removeAll();
                open.getCollectionNames(database.getText(), true).forEach(collections::add);
            }
        }
    }

    /** The saved state of a data compare and sync tab. */
    static class SyncState extends PropertyBag {
        SyncState() {
        }

        SyncState(Map map) {
            super(map);
        }

        @Override
        public int getVersion() {
            return 1;
        }

        @Override
        public String getType() {
            return "CompareSyncComposite";
        }

        @Override
        public CopyOperation createComponent(ParamMap params) {
            // Rebuilds the tab from this saved state; params must hold the parent Composite under
            // "parent".
            return new CompareSyncComposite(this, params);
        }
    }
}
