/*
 * A collection tab is built in one of two ways: create() for a new tab, or the restoring
 * constructor that CollectionTabState.createComponent calls with saved state. For a new tab,
 * navigation and the default query are set up before initialize() runs. getState writes the state
 * that the restoring constructor reads back. The tab also blocks options while its connection is
 * read-only and reacts to namespace changes that concern its own collection.
 */
package app.eldanex.gui;

import org.eclipse.swt.widgets.Composite;

import app.utils.connman.Connection3;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.ao.tabs.DockTabFolder;
import t3.utils.docking.DockableContent;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;

/**
 * The tab of a collection: its query, results and visual query builder. Its state is kept across
 * sessions as a CollectionTabState.
 */
public final class CollectionTab extends CollectionTab2 implements DockableContent {

    /**
     * initialize runs only after the constructor returns, so every field of this class is set by
     * then.
     */
    public static CollectionTab create(final DockTabFolder parent, final AppWindow appWindow, final Connection3 connection,
            final DTabItem tabItem, final String database, final String collection) {
        final CollectionTab tab = new CollectionTab(parent, appWindow, connection, tabItem, database, collection);
        tab.initialize();
        return tab;
    }

    private CollectionTab(final Composite parent, final AppWindow appWindow, final Connection3 connection, final DTabItem tabItem,
            final String database, final String collection) {
        super(parent, appWindow, connection, tabItem, database, collection);
        updateNavigation();
        loadDefaultQuery();
    }

    /** Restores a saved tab; the connection is looked up once the tab is shown. */
    CollectionTab(final CollectionTabState state, final ParamMap params) {
        // The connection starts as null. Database and collection come from the saved
        // query.database and query.collection entries, and params must carry parent, appWindow and
        // tabItem.
        super((Composite) params.get("parent"), (AppWindow) params.get("appWindow"), null, (DTabItem) params.get("tabItem"),
                (String) state.get("query.database"), (String) state.get("query.collection"));
        initialLoad = false;
        restoreState(state);
        restoreQueryText(state);
        restorePageSize(state);
        restoreSortState(state);
        loadWeights(state);
        // Steps that need a live connection wait for this callback: the info bar reloads first,
        // and the rest runs only after updateConnectionAndReload finishes.
        restoreConnection(state, connection -> {
            infoBar.reload(connection);
            updateConnectionAndReload(() -> {
                restoreLastState(state);
                refreshQuery();
                loadSampleDocuments();
                restoreBuilderState(state);
                refreshOptions();
            });
        });
    }

    public void setQueryControlsEnabled(final boolean enabled) {
        super.setQueryControlsEnabled(enabled);
        setQueryBuilderEnabled(enabled);
    }

    /** Imports into the tab's collection are blocked while its connection is read-only; the user is told so. */
    public boolean isOptionBlocked(final String option) {
        final Connection3 connection = getConnection();
        // Having no connection, or a writable one, never blocks; a read-only connection shows the
        // dialog on every call.
        if (connection == null || !connection.getConfig().isReadOnly()) {
            return false;
        }
        MessageDialogs.showInfo(getShell(), option, "The connection of this tab is read-only.");
        return true;
    }

    @Override
    public void onNamespaceChanged(final Connection3 connection, final String database, final String target) {
        // A null target stands for the whole database, so it matches this tab's collection too.
        if (connection == null || getConnectionId() == null || !getConnectionId().equals(connection.getId())
                || !database.equals(databaseName) || target != null && !target.equals(collectionName)) {
            return;
        }
        showDefaultCollectionName();
        updateQueryContext(databaseName, collectionName);
    }

    @Override
    public PropertyBag getState() {
        // Each call builds a fresh bag, which every save step then fills in turn.
        final CollectionTabState state = new CollectionTabState();
        saveConnectionState(state);
        writeState(state);
        saveLastState(state);
        saveQueryText(state);
        saveSortState(state);
        saveBuilderState(state);
        savePageSize(state);
        saveViewSettings(state);
        saveWeights(state);
        saveQueryBuilderState(state);
        return state;
    }
}
