package t3.utils.docsview;

import java.util.List;

/**
 * The documents of one collection history entry, kept for its preview; start is the position of
 * the first of them in the entry.
 */
public class DocumentSet extends DocsPreview {

    private int start;

    public void setItems(final List documents, final int start) {
        this.documents = documents;
        this.start = start;
    }

    public List getItems() {
        return documents;
    }

    public int getStart() {
        return start;
    }

    public void clear() {
        documents = List.of();
        start = 0;
    }
}
