/*
 * Serves as the completion callback of a SQL sample read. It receives the read's error, or null on
 * success, and takes the documents gathered by the shared collector. It then moves to the UI
 * thread to update the tab's output preview. On success it can also seed the masking unit's
 * mapping, which is state the preview shares with the tab's unit.
 */
package t3.utils.export.f.sqlimport;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Display;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingUnit;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.SourceCollectionRef;
import t3.utils.DocumentConverter;
import t3.utils.SqlSourceBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.document.Document2;
import t3.utils.preview.sampling.results.ResultCollector;

/**
 * Shows a SQL import's sample in its output preview once read, and gives the masking a mapping of
 * the sample's fields when it has none.
 */
class ProgressPanel implements Consumer<Throwable> {

    private final SqlImportTab tab;
    private final ResultCollector collector;

    ProgressPanel(SqlImportTab tab, ResultCollector collector) {
        this.tab = tab;
        this.collector = collector;
    }

    @Override
    public void accept(Throwable error) {
        // The documents are fetched from the collector on the calling thread, before the UI hop,
        // so the queued lambda works on that list.
        List<Document2> documents = collector.getDocuments();
        Display.getDefault().asyncExec(() -> {
            // The tab can be closed while the read runs, so a disposed preview ends the update.
            if (WidgetUtils.isDisposed(tab.outputPreview)) {
                return;
            }
            // A failure shows its message instead of documents and leaves the masking mapping
            // untouched.
            if (error != null) {
                tab.outputPreview.setMessage("Cannot read the table: " + error.getMessage());
                return;
            }
            tab.outputPreview.setDocuments(documents);
            DataMaskingUnit masking = tab.unit.getMaskingHolder().getMaskingUnit();
            // An existing mapping is kept. An empty sample has no fields to map, so it is skipped
            // as well. Otherwise the field names of the first document, converted to a map, become
            // the mapping's source fields under the target collection name.
            if (masking.getMapping() == null && !documents.isEmpty()) {
                masking.setMapping(new SourceCollectionRef(SqlSourceBuilder.build(tab.unit.getTargetCollection(),
                        new ArrayList<>(DocumentConverter.convert(documents.get(0)).keySet()), true, true, true)));
            }
        });
    }
}
