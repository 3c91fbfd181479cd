/*
 * Two parallel lists: the id at each index belongs to the stored entry at the same index.
 */
package app.deletion;

import java.util.ArrayList;
import java.util.List;

import t3.operations.store.model.DeletedDocument;

class PendingBatch {
    final List ids = new ArrayList();
    final List entries = new ArrayList();

    public void add(Object id, DeletedDocument entry) {
        ids.add(id);
        entries.add(entry);
    }
}
