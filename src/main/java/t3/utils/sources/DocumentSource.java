package t3.utils.sources;

import t3.utils.document.Document2;

/**
 * Resolves a document by the name of its collection.
 */
public interface DocumentSource {

    Document2 getDocument(String collectionName) throws Exception;
}
