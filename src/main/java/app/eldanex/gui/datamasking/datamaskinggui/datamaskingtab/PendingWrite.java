/*
 * Pairs a masked document with its dispatch context so that the write can be replayed to the
 * delegate later.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import t3.utils.document.Document2;
import t3.utils.pipeline.dispatch.writer.DispatchContext;
import t3.utils.pipeline.dispatch.writer.IDispatchDocumentWriter;

/**
 * A masked document whose write is held back until the batch is flushed.
 */
class PendingWrite {
    private final Document2 document;
    private final DispatchContext context;

    private PendingWrite(Document2 document, DispatchContext context) {
        this.document = document;
        this.context = context;
    }

    static PendingWrite of(Document2 document, DispatchContext context) {
        return new PendingWrite(document, context);
    }

    /**
     * Replays the stored pair unchanged.
     */
    final void replayTo(IDispatchDocumentWriter target) {
        target.write(document, context);
    }
}
