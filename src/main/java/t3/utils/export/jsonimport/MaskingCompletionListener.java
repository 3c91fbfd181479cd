/*
 * Runs when reading a JSON source for the preview ends, given the error or null, and finishes on
 * the UI thread through asyncExec. The sink's documents are taken at once; on the UI thread the
 * result is dropped if the preview is disposed or the selection is no longer just this row.
 * Otherwise it shows the error or the documents, and a source whose masking has no mapping yet
 * gets one built from the first document's field names.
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
import t3.utils.pipeline.documents.sinks.ResultSink;

/**
 * Shows the previewed documents of a JSON source once read, and gives the source a masking
 * mapping of their fields if it has none.
 */
class MaskingCompletionListener implements Consumer<Throwable> {

    private final JsonImportTab tab;
    private final ResultSink sink;
    private final ImportSource source;
    private final int index;

    MaskingCompletionListener(JsonImportTab tab, ResultSink sink, ImportSource source, int index) {
        this.tab = tab;
        this.sink = sink;
        this.source = source;
        this.index = index;
    }

    @Override
    public void accept(Throwable error) {
        List<Document2> documents = sink.getDocuments();
        Display.getDefault().asyncExec(() -> {
            // The result is applied only while the selection equals a list holding only this row's
            // index, so a late result for another or a multiple selection is discarded.
            if (WidgetUtils.isDisposed(tab.outputPreview) || !tab.sourceTable.getSelectedIndices().equals(List.of(index))) {
                return;
            }
            if (error != null) {
                tab.outputPreview.setMessage("Cannot read " + source.getSettings() + ": " + error.getMessage());
                return;
            }
            tab.outputPreview.setDocuments(documents);
            // With no documents no mapping is made, so a later preview of this source checks
            // again.
            if (source.getMaskingUnit().getMapping() == null && !documents.isEmpty()) {
                source.getMaskingUnit().setMapping(new SourceCollectionRef(SqlSourceBuilder.build(source.getCollection(),
                        new ArrayList<>(DocumentConverter.convert(documents.get(0)).keySet()), true, true, true)));
            }
        });
    }
}
