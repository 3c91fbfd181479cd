package t3.eldanex.gui.index.editor;

import t3.eldanex.gui.index.DialogModelBase;
import t3.eldanex.gui.index.IndexEventType;
import t3.eldanex.gui.index.model.IndexEditorModel;
import app.utils.connman.Connection3;
import t3.utils.document.Document2;

/**
 * The model used for the index editor dialog.
 *
 */
public class IndexDialogModel extends DialogModelBase {

    // ------------------------------------------------------------------------
    //  Fields
    // ------------------------------------------------------------------------

    /** The target being edited */
    private IndexEditorModel target;

    /**
     * True when a new index is being created rather than an existing one edited.
     */
    private final boolean create;

    /**
     * True when the index is only viewed. Editors then disable or dispose their inputs.
     */
    private final boolean readOnly;

    private final Connection3 connection;

    private final Document2 indexDefinition;

    private final String buttonText;
    private final String title;
    private final String source;

    /**
     * Read only by callers through isDetailsShown.
     */
    private final boolean detailsShown;

    // ------------------------------------------------------------------------
    //  Constructors
    // ------------------------------------------------------------------------

    /**
     * Creates a new instance of IndexDialogModel
     *
     * @param create True if we are creating a new index, false if we're editing an existing one.
     * @param readOnly True if the index is only viewed.
     * @param connection The connection.
     * @param indexDefinition The index definition.
     * @param source The source collection.
     * @param detailsShown True if the details are shown.
     */
    public IndexDialogModel(final boolean create, boolean readOnly, final Connection3 connection,
                            final Document2 indexDefinition, final String source, final boolean detailsShown) {
        this.create = create;
        this.readOnly = readOnly;
        this.connection = connection;
        this.indexDefinition = indexDefinition;
        this.source = source;
        // Read-only takes precedence: read-only gives "OK", otherwise create gives "Create index",
        // otherwise "Drop and recreate index".
        this.buttonText = readOnly ? "OK" : create ?
                "Create index" : "Drop and recreate index";
        // Here create takes precedence over read-only, so a read-only create shows the title "Add
        // index" with an "OK" button.
        this.title = create ? "Add index" : readOnly ? "View details" : "Edit index";
        this.detailsShown = detailsShown;
    }

    /**
     * The only mutable field. Editors call getTarget when events fire, so replacing it redirects
     * their later writes.
     */
    public void setTarget(IndexEditorModel target) {
        this.target = target;
    }

    public IndexEditorModel getTarget() {
        return target;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isCreate() {
        return create;
    }

    public Connection3 getConnection() {
        return connection;
    }

    public Document2 getIndexDefinition() {
        return indexDefinition;
    }

    public String getButtonText() {
        return buttonText;
    }

    public String getTitle() {
        return title;
    }

    public String getSource() {
        return source;
    }

    public boolean isDetailsShown() {
        return detailsShown;
    }

    // ------------------------------------------------------------------------
    //  Event firing
    // ------------------------------------------------------------------------

    /**
     * Fire an index info changed event.
     */
    public void fireIndexInfoChanged() {
        fireEvent(IndexEventType.INDEX_INFO_CHANGED);
    }

    /**
     * Fire a forced index info changed event.
     */
    public void fireIndexInfoChangedForced() {
        // Same event as fireIndexInfoChanged but of the forceful type, for listeners that treat
        // the two differently.
        fireEvent(IndexEventType.INDEX_INFO_CHANGED_FORCEFUL);
    }
}
