package t3.eldanex.gui.index.model;

/**
 * An index to build, as confirmed in the index dialog: the wrapper, the dialog's context and
 * whether it replaces an existing index.
 */
public class IndexCreateRequest {
    private final IndexWrapper index;
    private final Object context;
    private final boolean edit;

    public IndexCreateRequest(IndexWrapper index, Object context, boolean edit) {
        this.index = index;
        this.context = context;
        this.edit = edit;
    }

    public IndexWrapper getIndex() {
        return index;
    }

    public Object getContext() {
        return context;
    }

    public boolean isEdit() {
        return edit;
    }
}
