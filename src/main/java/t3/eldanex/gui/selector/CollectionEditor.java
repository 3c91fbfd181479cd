/*
 * A toolbar control that picks a connection, a database and a collection or view, and runs
 * callbacks the owner sets for each change. The constructor builds a link for changing the
 * connection and two editable combos. It fills them in this order: connection (which lists the
 * databases), database text, collections for that text, then collection text. The database and
 * collection names are read from the combos' text, so typed names count just like picked ones.
 * create returns an editor rebuilt from a CollectionEditorState when CopyOperation.find yields
 * one, and getState saves the two names into such a state.
 */
package t3.eldanex.gui.selector;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.ObjectKind;
import app.eldanex.gui.ToolbarEditor;
import app.utils.connman.Connection3;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;

/**
 * Chooses the connection, database and collection (or view) an editor works on, and tells the
 * editor when one of them changes. Its database and collection are saved with the state of the
 * editor that holds it.
 */
public final class CollectionEditor extends ToolbarEditor implements CopyOperation {

    private final ObjectKind kind;
    private final Link serverLink;
    private final Combo databaseCombo;
    private final Combo collectionCombo;
    private Connection3 connection;
    /**
     * The no-op defaults let the listeners run these callbacks before the owner has set any.
     */
    private Runnable onServerChanged = () -> { };
    private Runnable onDatabaseChanged = () -> { };
    private Runnable onCollectionChanged = () -> { };

    private CollectionEditor(final Composite parent, final Connection3 connection, final String database, final String collection,
            final ObjectKind kind) {
        super(parent, SWT.NONE);
        this.kind = kind;
        setLayout(LayoutBuilder.create().columns(5).margins(0, 0).build());
        setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.CENTER).grab(true, false).span(2, 1).build());
        serverLink = new Link(this, SWT.NONE);
        serverLink.addListener(SWT.Selection, e -> {
            final Connection3 picked = AppWindow.getInstance().getController().pickConnection(true);
            // Only a picked connection counts. A null pick leaves the editor as it was and tells
            // the owner nothing.
            if (picked != null) {
                setConnection(picked);
                onServerChanged.run();
            }
        });
        new Label(this, SWT.NONE).setText("Database:");
        databaseCombo = new Combo(this, SWT.DROP_DOWN);
        databaseCombo.setLayoutData(LayoutDataBuilder.create().hint(150, SWT.DEFAULT).build());
        databaseCombo.addListener(SWT.Selection, e -> {
            // The collection list is refilled for the newly selected database before the owner
            // hears of the change.
            fillCollections();
            onDatabaseChanged.run();
        });
        new Label(this, SWT.NONE).setText(kind == ObjectKind.VIEW ? "View:" : "Collection:");
        collectionCombo = new Combo(this, SWT.DROP_DOWN);
        collectionCombo.setLayoutData(LayoutDataBuilder.create().hint(200, SWT.DEFAULT).build());
        collectionCombo.addListener(SWT.Selection, e -> onCollectionChanged.run());
        // Choosing an item and pressing Enter in the combo both report a collection change.
        collectionCombo.addListener(SWT.DefaultSelection, e -> onCollectionChanged.run());
        setConnection(connection);
        // The database text must be set before fillCollections, which lists the collections of
        // whatever name the combo holds. A null name gives an empty text, which getCollectionNames
        // treats as no database.
        databaseCombo.setText(database == null ? "" : database);
        fillCollections();
        collectionCombo.setText(collection == null ? "" : collection);
    }

    /** Built back from a saved state; a saved name wins over the one the owner passes. */
    CollectionEditor(final CollectionEditorState state, final ParamMap params) {
        // A saved name is used when it is not null, and otherwise the name from params is used.
        // The parent, connection and kind always come from params.
        this((Composite) params.get("parent"), (Connection3) params.get("connection"),
                (String) (state.get("database") != null ? state.get("database") : params.get("database")),
                (String) (state.get("collection") != null ? state.get("collection") : params.get("collection")),
                (ObjectKind) params.get("kind"));
    }

    /**
     * While the holder's state is being restored, the editor saved in it is built back; otherwise
     * a new editor is made.
     */
    public static CollectionEditor create(final Composite parent, final Connection3 connection, final String database,
            final String collection, final ObjectKind kind) {
        final ParamMap params = new ParamMap("parent", parent, "connection", connection, "database", database,
                "collection", collection, "kind", kind);
        final CollectionEditor restored = CopyOperation.find(CollectionEditor.class, params);
        // With a null result, a new editor is built from the same arguments.
        return restored != null ? restored : new CollectionEditor(parent, connection, database, collection, kind);
    }

    @Override
    public PropertyBag getState() {
        // Only the two names are saved, taken from the combos' current text.
        final CollectionEditorState state = new CollectionEditorState();
        state.put("database", getDatabase());
        state.put("collection", getCollection());
        return state;
    }

    private void fillCollections() {
        // The text is put back after the items are replaced, so a typed or chosen name stays even
        // if it is not in the new list.
        final String text = collectionCombo.getText();
        collectionCombo.setItems(getCollectionNames().toArray(new String[0]));
        collectionCombo.setText(text);
    }

    @Override
    public Connection3 getConnection() {
        return connection;
    }

    public void setConnection(final Connection3 connection) {
        this.connection = connection;
        // In an SWT Link, the text inside <a> is the clickable part. With no connection the whole
        // text is a link; otherwise the connection name is followed by a Change link.
        serverLink.setText(connection == null ? "<a>Choose connection</a>" : connection.getConnectionName() + " <a>Change</a>");
        final String database = databaseCombo.getText();
        databaseCombo.setItems(connection == null ? new String[0] : connection.getDatabaseNames(false).toArray(new String[0]));
        // The database text is kept across the new item list, as fillCollections does for
        // collections.
        databaseCombo.setText(database);
        // The link text changes width, so the row is laid out again.
        layout(true, true);
    }

    @Override
    public String getDatabase() {
        return databaseCombo.getText();
    }

    @Override
    public String getCollection() {
        return collectionCombo.getText();
    }

    public void setCollectionName(final String name) {
        collectionCombo.setText(name);
    }

    /** The collections (or views) of the chosen database. */
    public List<String> getCollectionNames() {
        // With no connection or an empty database name, an empty list is returned without asking
        // the server.
        if (connection == null || getDatabase().isEmpty()) {
            return List.of();
        }
        return kind == ObjectKind.VIEW ? connection.loadViewNames(getDatabase(), null) : connection.getCollectionNames(getDatabase(), false);
    }

    /** The stages shown for the chosen collection; their number is shown beside it. */
    public void setPipelineStages(final List stages) {
        // Null clears the tooltip. Otherwise, for example, 3 stages give "Pipeline of 3 stages".
        collectionCombo.setToolTipText(stages == null ? null : "Pipeline of " + stages.size() + " stages");
    }

    /**
     * Asks before switching to another connection; 1 when the editor now uses the connection, 0
     * when the user kept the current one.
     */
    public int confirmEdit(final Connection3 other, final String editorName) {
        // The user is asked only when both connections exist and their ids differ. Moving from no
        // connection, to null, or to the same id switches without asking.
        if (connection != null && other != null && !connection.getId().equals(other.getId())
                && !MessageDialogs.confirm(getShell(), editorName, "Switch the " + editorName + " to " + other.getConnectionName() + "?")) {
            return 0;
        }
        // Switching to a connection with the same id still reloads the database list.
        setConnection(other);
        return 1;
    }

    public void setOnServerChanged(final Runnable action) {
        onServerChanged = action;
    }

    public void setOnDatabaseChanged(final Runnable action) {
        onDatabaseChanged = action;
    }

    public void setOnCollectionChanged(final Runnable action) {
        onCollectionChanged = action;
    }
}
