/*
 * Runs when the collection import's preview read ends, given the error or null, and applies the
 * outcome on the UI thread through asyncExec. The buffered documents are taken before switching
 * threads. On the UI thread nothing happens if the preview is disposed, an error becomes a preview
 * message, and otherwise the documents are shown. When the tab's masking unit has no mapping and
 * documents exist, a mapping is built from the first document's field names.
 */
package t3.utils.export.jsonimport;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Display;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.SourceCollectionRef;
import t3.utils.DocumentConverter;
import t3.utils.SqlSourceBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.document.Document2;
import t3.utils.documents.pipeline.sinks.DocumentBuffer;

/**
 * Shows the previewed documents of a collection import once read, and gives the masking a mapping
 * of their fields when it has none.
 */
class PreviewResultHandler implements Consumer<Throwable> {

    private final CollectionImportTab tab;
    private final DocumentBuffer buffer;

    PreviewResultHandler(CollectionImportTab tab, DocumentBuffer buffer) {
        this.tab = tab;
        this.buffer = buffer;
    }

    @Override
    public void accept(Throwable error) {
        List<Document2> documents = buffer.getDocuments();
        Display.getDefault().asyncExec(() -> {
            if (WidgetUtils.isDisposed(tab.outputPreview)) {
                return;
            }
            if (error != null) {
                tab.outputPreview.setMessage("Cannot read the source collection: " + error.getMessage());
                return;
            }
            tab.outputPreview.setDocuments(documents);
            if (tab.dataMaskingUnit.getMapping() == null && !documents.isEmpty()) {
                // Only the first document is converted, so fields that appear only in later
                // documents are left out of the mapping.
                tab.dataMaskingUnit.setMapping(new SourceCollectionRef(SqlSourceBuilder.build(tab.sourceCollection,
                        new ArrayList<>(DocumentConverter.convert(documents.get(0)).keySet()), true, true, true)));
            }
        });
    }
}
