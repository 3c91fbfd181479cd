package t3.utils.docsview;

import java.util.List;

/**
 * Documents to preview; empty unless filled, as a DocumentSet does.
 */
public class DocsPreview {

    protected List documents = List.of();

    public List getDocuments() {
        return documents;
    }
}
