package t3.utils.t.history.ui.edit;

import org.bson.Document;
import org.eclipse.swt.widgets.Composite;

import t3.eldanex.gui.bookmark.HistoryItem;
import t3.utils.collectionview.JsonText;
import t3.utils.editor.AnalysisService;

/**
 * Editor of a collection query bookmark: its JSON (query, projection, sort, skip, limit ...),
 * which must parse before the item is built.
 */
public class JsonBookmarkEditor extends TextBookmarkEditor {

    public JsonBookmarkEditor(Composite parent, JsonText source) {
        super(parent, "Collection Query", AnalysisService.JAVA_JSON, source, source.getJsonText());
    }

    @Override
    public HistoryItem createItem() throws Exception {
        String json = getContent();
        Document.parse(json);
        return withIdentity(new JsonText(json));
    }
}
