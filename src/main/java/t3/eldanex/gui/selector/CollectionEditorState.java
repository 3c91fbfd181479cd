package t3.eldanex.gui.selector;

import java.util.Map;

import t3.utils.state.CopyOperation;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;

/**
 * Saved form of a CollectionEditor: the database and collection (or view) it shows. The connection
 * is not kept here; the editor's owner restores it.
 */
public class CollectionEditorState extends PropertyBag {

    public CollectionEditorState() {
    }

    public CollectionEditorState(final Map map) {
        super(map);
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getType() {
        return "CollectionEditor";
    }

    @Override
    public CopyOperation createComponent(final ParamMap params) {
        return new CollectionEditor(this, params);
    }
}
